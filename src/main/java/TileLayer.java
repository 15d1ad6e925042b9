import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Tile map layer.
 * <p>Every cell holds a frame number of the bound <code>Sprite</code>, or -1
 * for an empty cell (nothing is drawn). Cells may additionally carry flip
 * attributes, and frames may be assigned a palette index that can be queried
 * with {@link #getPaletteIndex(int)}.</p>
 */
public class TileLayer {
  /**
   * Number of columns; a cell index is column + width * row, as copyRegion computes it.
   */
  public int width;
  public int height;
  public int tileWidth;
  public int tileHeight;
  public Sprite sprite;
  public int type;
  public byte[] tiles; 
  public byte[] attributes; 
  public byte[] palette;
	
	/**
	 * Create a tile layer.
	 * <p>This constructor takes stream of serialized <code>TileLayer</code>
	 * object and assigns the properties of the <code>TileLayer</code>,
	 * including the cell map, to the properties of newly created object.
	 * @param in <code>InputStream</code> to read the layer from.
   * @param layerType value stored as the layer type.
	 */
	public TileLayer( InputStream in, int layerType ) {
		load( in, layerType );
	}
    
  /**
   * Paints the cell with the given index.
   * <p>Empty cells and indices outside the map are skipped.</p>
   * @param slot cell index.
   * @param x x position (in pixels).
   * @param y y position (in pixels).
   */
  public void drawCell( int slot, int x, int y ) {
    if( slot < 0 || slot >= tiles.length )
      return;
    // The byte is signed, so cell values 128..254 read as negative here and only -1 (0xFF) marks
    // an empty cell.
    int tile = tiles[ slot ];
    if( tile == -1 )
      return;
    int mf = 0;
    if( attributes != null )
      mf = attributes[ slot ];
    // Masking with 0xFF turns the signed cell byte back into frame numbers 0..254.
    sprite.paint( tile & 0xFF, x, y, mf );
  }
    
  /**
   * Returns the palette index assigned to the tile of the given cell.
   * This is especially useful for map collisions.
   * @param slot cell index.
   * @return palette index of the tile in the given cell (0 for a layer loaded without a palette
   * block), or -1 if no such cell exists or the cell is empty.
   */
  public int getPaletteIndex( int slot ) {
    if( slot < 0 || slot >= tiles.length || tiles[ slot ] == -1 )
      return -1;
    if( palette == null )
      return 0;
    // Same unsigned conversion as drawCell; a cell holding 200 reads palette[200], so palette must
    // cover every frame number used in the map.
    return palette[ tiles[ slot ] & 0xFF ];
  }
    
	/**
	 * Load layer from a stream.
	 * <p>This is the significant part of the deserialization process.</p>
	 * @param in <code>InputStream</code> to read the layer from.
   * @param layerType value stored as the layer type.
	 */
	public void load( InputStream in, int layerType ) {
    try {
      // A first byte other than 10 or 11 is skipped and the mode is taken from the next byte
      // instead.
      int mode = in.read() & 0xFF;
      if( mode != 10 && mode != 11 )
        mode = in.read() & 0xFF;
      if( mode == 11 ) {
        Resources.tilesetKeyB = ( byte ) in.read();
        // The first mode-11 layer loaded sets the A fields too, while each later one only
        // overwrites the B fields.
        if( Resources.tilesetKeyA == -1 )
          Resources.tilesetKeyA = Resources.tilesetKeyB;
        Resources.tilesetSlotB = ( byte ) in.read();
        if( Resources.tilesetSlotA == -1 )
          Resources.tilesetSlotA = Resources.tilesetSlotB;
      }
			
			tileWidth = ( in.read() & 0xFF );
			tileHeight = ( in.read() & 0xFF );
      // Count of palette entries, stored as a 16-bit little-endian value, low byte first.
      int count = ( ( in.read() & 0xFF ) ) | ( ( ( in.read() & 0xFF ) ) << 8 );
      int paletteFlag = in.read() & 0xFF;
      if( paletteFlag == 0x18 ) {
        // two 4-bit palette indices per byte
				count += ( count & 0x1 );
        palette = new byte[ count ];
				int pos = 0;
				while( pos < count ) {
	        paletteFlag = in.read();			
          palette[ pos++ ] = ( byte ) ( paletteFlag & 0xF );
          palette[ pos++ ] = ( byte ) ( ( paletteFlag >> 4 ) & 0xF );
				}
        // After the palette block the byte that selects the cell format follows.
        paletteFlag = in.read() & 0xFF;
      }
			// Width and height are 16-bit little-endian, so a 300x20 map is stored as 2C 01 14 00.
			width = ( in.read() & 0xFF ) | ( ( in.read() & 0xFF ) << 8 );
			height = ( in.read() & 0xFF ) | ( ( in.read() & 0xFF ) << 8 );
			
			this.tiles = new byte[ width * height ];
      // Format 0x10 holds cells only, so attributes stays null and drawCell paints every cell
      // unflipped.
      if( paletteFlag == 0x10 )
        new DataInputStream( in ).readFully( this.tiles );
      else
      if( paletteFlag == 0x11 ) {
        attributes = new byte[ width * height ];
        // Format 0x11 stores all cell bytes first, then all attribute bytes, one per cell.
        new DataInputStream( in ).readFully( this.tiles );
        new DataInputStream( in ).readFully( attributes );
      }
      else
      if( paletteFlag == 0x12 ) {
        // the high bit of a cell carries its flip attribute
        int sz = width * height;
        new DataInputStream( in ).readFully( this.tiles );
        attributes = new byte[ sz ];
        for( int i=0; i<sz; ++i )
          if( this.tiles[ i ] < 0 && this.tiles[ i ] != -1 ) {
            this.tiles[ i ] = ( byte ) ( this.tiles[ i ] & 0x7F );
            attributes[ i ] = ( byte ) ( 0x80 );
          }
      }
		} catch( Exception ex ) {
      // A truncated or failing stream ends the load here, so no half-read map is used.
      throw new RuntimeException( ex.toString() );
    }
		System.gc();
	  type = layerType;
	}
    
  /**
   * Copies cell by cell in row order inside the same array, so a destination that overlaps the
   * source at a later position reads cells already overwritten; no bounds checks are made.
   */
  public void copyRegion( int destX, int destY, int srcX, int srcY, int width, int height ) {
    for( int y=0; y<height; ++y )
      for( int x=0; x<width; ++x ) {
        tiles[ destX + x + this.width * ( destY + y ) ] = tiles[ srcX + x + this.width * ( srcY + y ) ];
        if( attributes != null )
          attributes[ destX + x + this.width * ( destY + y ) ] = attributes[ srcX + x + this.width * ( srcY + y ) ];
      }
  }
}
