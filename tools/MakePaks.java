public class MakePaks { public static void main(String[] a) {} }
