/*
 * Loads a packed sprite format and draws its frames palette-mapped onto one shared Graphics. load
 * reads little-endian flags, then the header with 4-bit ARGB palettes and run-length pixel data,
 * and, by flag bits, a part table, frame offsets, a composed-frame block and per-frame 4-bit
 * values. paint either decodes into the static pixelBuffer and draws directly or, once reset has
 * created frameCache, draws cached Images built by cacheFrame; composed frames are drawn part by
 * part. The static g, w and h are shared by all sprites, so setGraphics must precede paint.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
  /**
   * One 4-bit value per frame, unpacked from two per byte, the count rounded up to even.
   */
  public byte[] nibbles;
  /**
   * Run-length pixel bytes; frameOffsets gives each frame's start in them as an unsigned 16-bit
   * value.
   */
  public byte[] frameData;
  public short[] frameOffsets;
  /**
   * ARGB colours, one array per palette, every palette with the same entry count.
   */
  public int[][] palettes;
  public int[] currentPalette;
	/**
	 * Images per palette and frame; null until reset, and while currentImages is null paint
	 * decodes on each draw.
	 */
	public Image[][] frameCache;
	public Image[] currentImages;	
  /**
   * Little-endian feature bits: 0x4 omits frame data, 0x10 adds frame offsets, 0x400 fixes the
   * frame size, 0x200 or 0x800 adds a part table, 0x10000 enables alpha on draw, 0x40000 adds
   * composed frames, 0x80000 adds per-frame nibbles.
   */
  public long flags;	
  public int defaultWidth;	
  public int defaultHeight;	
  /**
   * Low bits of each data byte that index the palette; the bits above are the repeat count, and
   * indexMask keeps the low ones, e.g. 4 bits give 0x0F.
   */
  public int indexBits;	
  public int indexMask;	
  public int dataSize;	
  /**
   * Width and height byte per part image; non-null marks the composed layout throughout.
   */
  public byte[] frameSizes;	
  public int frameSizeCount;	
  /**
   * Four bytes per part: low byte of the image number, its top 5 bits plus flip bits 0x20 (mirror)
   * and 0x40 (upside down), then signed x and y offsets.
   */
  public byte[] frameParts;	
  public int partCount;	
  public byte[] frameExtents;	
  /**
   * First part of each frame in frameParts; partsPerFrame gives how many follow.
   */
  public short[] partIndex;	
  public byte[] partsPerFrame;	
  public byte[] frameRects;	
  public int rectCount;	
  public short[] sequenceStart;	
  public byte[] sequenceLengths;	
  public int frameTotal;
	/**
	 * Decode buffer shared by all sprites, 1280 ints at first and grown by decode; its content
	 * holds only until the next decode.
	 */
	public static int[] pixelBuffer;
	public static Graphics g;
	/**
	 * Size of the last selected frame, shared by all sprites.
	 */
	public static int w;
	public static int h;
	
	public Sprite() {
    if( pixelBuffer == null )
			pixelBuffer = new int[ 80 * 16 ];
	}
	
  public void load( InputStream stream ) {
    try {
      flags = ( ( stream.read() & 0xFF ) ) | ( ( ( stream.read() & 0xFF ) ) << 8 )
             | ( ( ( stream.read() & 0xFF ) ) << 16 ) | ( ( ( stream.read() & 0xFF ) ) << 24 );
      readHeader( stream );
      if( ( flags & 0xA00L ) != 0 ) {
        readPartTable( stream );
        // frameExtents holds two bytes per frame, so its length gives the frame count.
        frameTotal = frameExtents.length / 2;
      }
      // Offsets follow the frame count from the header or the part table.
      if( ( flags & 0x10L ) != 0 ) {
        frameOffsets = new short[ frameTotal ];
        for( int i = 0; i < frameTotal; i++ )
          frameOffsets[ i ] = ( short )( ( ( stream.read() & 0xFF ) ) | ( ( ( stream.read() & 0xFF ) ) << 8 ) );
      }
      if( ( flags & 0x40000L ) != 0 )
        readFrameData( stream );
      if( ( flags & 0x80000L ) != 0 ) {
        // 0x18 marks the packed block, otherwise nibbles stays null. Example: 5 frames round up to
        // 6 entries from 3 bytes, low nibble first.
        if( stream.read() == 0x18 ) {
          int sz = frameTotal;
          sz += sz & 1;
          nibbles = new byte[ sz ];
          int pos = 0;
          while( pos < sz ) {
            int b = stream.read();
            nibbles[ pos++ ] = ( byte )( b & 0xF );
            nibbles[ pos++ ] = ( byte )( ( b >> 4 ) & 0xF );
          }
        }
      }
			// Palette 0 sets currentPalette, which decode needs.
			setPalette( 0 );
			
    } catch( Exception e ) {
      // A truncated or malformed stream ends the load here, so no half-read sprite is used.
      throw new RuntimeException( e.toString() );
    }
		System.gc();
  }

  public void readHeader( InputStream stream ) {
    try {
      // Fixed width, height and frame count are present only when no part-table or composed flag
      // is set.
      if ( ( flags & 0x40a00L ) == 0 ) {
        defaultWidth = ( stream.read() & 0xFF );
        defaultHeight = ( stream.read() & 0xFF );
        frameTotal = ( stream.read() & 0xFF );
      }

      // Without these flags indexBits keeps its value, 0 for a new sprite, which makes indexMask
      // 0.
      if( ( flags & 0x40018L ) != 0 )
        indexBits = ( ( stream.read() & 0xFF ) );
      dataSize = ( ( stream.read() & 0xFF ) ) | ( ( ( stream.read() & 0xFF ) ) << 8 );
      indexMask = 0xFF >> ( 8 - indexBits );

      int paletteCount = ( stream.read() & 0xFF );
      palettes = new int[ paletteCount ][];
      int entries = ( stream.read() & 0xFF );
      for( int i = 0; i < paletteCount; i++ ) {
        palettes[ i ] = new int[ entries ];
        for( int k = 0; k < entries; k++ ) {
          // Example: stored 0xF80F becomes 0xFF8800FF, each nibble n scaled to n * 0x11.
          palettes[ i ][ k ] = ( ( stream.read() & 0xFF ) ) | ( ( ( stream.read() & 0xFF ) ) << 8 );
          // expand 4-bit ARGB channels to 8 bits each
          palettes[ i ][ k ] = ( ( ( palettes[ i ][ k ] & 0xF000 ) >>> 12 ) ) * 0x11000000 | ( ( ( palettes[ i ][ k ] & 0xF00 ) >>> 8 ) ) * ( 0xFF0000 / 15 ) | ( ( ( palettes[ i ][ k ] & 0xF0 ) >>> 4 ) ) * (0xFF00 / 15 ) | ( ( palettes[ i ][ k ] & 0xF ) * (0xFF / 15 ) );
        }
      }
      // With flag 4 the pixel data is not in the stream and frameData stays null.
      if( ( flags & 4L ) == 0 ) {
        frameData = new byte[ dataSize ];
        new DataInputStream( stream ).readFully( frameData );
      }

    } catch( Exception e ) {
      throw new RuntimeException( e.toString() );
    }
		System.gc();
  }

  /**
   * Reads per-frame extents, then with flag 0x800 sequence lengths and 5-byte rectangles;
   * partIndex and partsPerFrame are only allocated here and stay zero.
   */
  public void readPartTable( InputStream stream ) {
    try {
      int pos = 0;
      int parts = ( stream.read() & 0xFF ) | ( ( stream.read() & 0xFF ) << 8 );
      frameExtents = new byte[ parts*2 ];
			partIndex = new short[ parts ];
			partsPerFrame = new byte[ parts ];
			
      new DataInputStream( stream ).readFully( frameExtents );
      if( ( flags & 0x800L ) == 0 )
        return;
      int sequences = ( stream.read() & 0xFF );
      sequenceStart = new short[ sequences ];
      sequenceLengths = new byte[ sequences ];
      for( int i = 0; i < sequences; ++i ) {
        // Example: lengths 3, 2, 4 give starts 0, 3, 5.
        sequenceStart[ i ] = ( short )( pos );
        sequenceLengths[ i ] = ( byte )( stream.read() & 0xFF );
        pos += sequenceLengths[ i ];
      }

      sequences = ( stream.read() & 0xFF );
      int rects = ( stream.read() & 0xFF ) | ( ( stream.read() & 0xFF ) << 8 );
      // Room is kept for one record more than is read; its five bytes stay zero and rectCount
      // counts it.
      frameRects = new byte[ ( rects + 1 ) * 5 ];
			rectCount = rects + 1;
      for( int i = 0; i < rects; ++i ) {
        new DataInputStream( stream ).readFully( frameRects, ( i * 5 ), 5 );
				int bitFormat = ( frameRects[ i * 5 + 1 ] & 0xF8 & ~0xC0 ) >> 3 & 7;
				if( ( bitFormat & 32 ) != 0 )
					stream.read();
        if( ( bitFormat & 16 ) != 0 )
					stream.read();
        if( ( bitFormat & 8 ) != 0 )
					stream.read();
      }
    } catch( Exception e ) {
      throw new RuntimeException( e.toString() );
    }
		System.gc();
  }

  /**
   * frameTotal first counts part images and is later replaced by the composed frame count, so
   * frameOffsets is indexed by part image and frameExtents by composed frame.
   */
  public void readFrameData( InputStream stream ) {
    try	{
			frameTotal = ( stream.read() & 0xFF ) | ( ( stream.read() & 0xFF ) << 8 );
			frameOffsets = new short[ frameTotal ];

      for( int i = 0; i < frameTotal; )	{
				frameOffsets[ i++ ] = ( short )( ( stream.read() & 0xFF ) | ( ( stream.read() & 0xFF ) << 8 ) );
			}
    } catch( Exception e ) {
      throw new RuntimeException( e.toString() );
    }
		
		try {
			// Counts are read as signed 16-bit values.
			int counter = ( short )( ( stream.read() & 0xFF ) | ( ( stream.read() & 0xFF ) << 8 ) );
			frameSizes = new byte[ counter * 2 ];
			frameSizeCount = counter;
			new DataInputStream( stream ).readFully( frameSizes );

			counter = ( short )( ( stream.read() & 0xFF ) | ( ( stream.read() & 0xFF ) << 8 ) );
			frameParts = new byte[ counter * 4 ];
			partCount = counter;
			new DataInputStream( stream ).readFully( frameParts );
			
			counter = ( short )( ( stream.read() & 0xFF ) | ( ( stream.read() & 0xFF ) << 8 ) );
			frameTotal = counter;
			int pos = 0;
			frameExtents = new byte[ counter * 2 ];
			partIndex = new short[ counter ];
			partsPerFrame = new byte[ counter ];
			new DataInputStream( stream ).readFully( partsPerFrame );
			
			// a composed frame's size is the largest extent of its parts
			for( int i=0; i<counter; ++i ) {
				int parts = partsPerFrame[i];
				partIndex[ i ] = ( short )pos;
				if( parts > 0 ) {
					int frame = ( frameParts[ pos * 4 + 0 ] & 0xFF ) + ( ( frameParts[ pos * 4 + 1 ] & 0x1F ) << 8 );
					// Example: parts at (0,0) sized 16x8 and at (4,6) sized 8x8 give an extent of
					// 16 by 14; negative offsets do not widen it.
					int x = frameParts[ pos * 4 + 2 ] + frameSizes[ frame * 2 + 0 ];
					int y = frameParts[ pos * 4 + 3 ] + frameSizes[ frame * 2 + 1 ];
					for( int k=1; k<parts; ++k ) {
						int next = ( frameParts[ ( pos + k ) * 4 + 0 ] & 0xFF ) + ( ( frameParts[ ( pos + k ) * 4 + 1 ] & 0x1F ) << 8 );
						int nextX = frameParts[ ( pos + k ) * 4 + 2 ] + frameSizes[ next * 2 + 0 ];
						int nextY = frameParts[ ( pos + k ) * 4 + 3 ] + frameSizes[ next * 2 + 1 ];
						if( x < nextX )
							x = nextX;
						if( y < nextY )
							y = nextY;
					}
					// Parts of consecutive frames lie back to back, so pos advances by each
					// frame's part count.
					pos += parts;
					// Stored as bytes; selectFrame reads them back unsigned, so extents up to 255
					// survive.
					frameExtents[ i * 2 + 0 ] = ( byte )x;
					frameExtents[ i * 2 + 1 ] = ( byte )y;
				} else {
					frameExtents[ i * 2 + 0 ] = 0;
					frameExtents[ i * 2 + 1 ] = 0;
				}
			}
			
			counter = ( short )( ( stream.read() & 0xFF ) | ( ( stream.read() & 0xFF ) << 8 ) );
			frameRects = new byte[ counter * 5 ];
			rectCount = counter;
			new DataInputStream( stream ).readFully( frameRects );
			
			counter = ( short )( ( stream.read() & 0xFF ) | ( ( stream.read() & 0xFF ) << 8 ) );
			sequenceStart = new short[ counter ];
			sequenceLengths = new byte[ counter ];
			new DataInputStream( stream ).readFully( sequenceLengths );
			pos = 0;
			for( int i=0; i<counter; ++i ) {
				sequenceStart[ i ] = ( short )pos;
				pos += sequenceLengths[i];
			}
			flags |= 0x200L;
		} catch( Exception e ) {
			throw new RuntimeException( e.toString() );
		}
		System.gc();
	}
	
  /**
   * An index at or past frameTotal leaves w and h unchanged; flag 0x400 gives every frame the
   * default size.
   */
  public void selectFrame( int i ) {
		if( i >= frameTotal )
			return;
		
    if( ( flags & 0x400L ) != 0 ) {
      w = defaultWidth;
      h = defaultHeight;
    } else {
      w = frameExtents[ i * 2 + 0 ];
			w &= 0xFF;
			h = frameExtents[ i * 2 + 1 ];
			h &= 0xFF;
    }
  }

  /**
   * Out-of-range palettes are ignored. The cache row switches only when the palette changes and
   * the cache exists, sized by part images in composed sprites and by frames otherwise.
   */
  public void setPalette( int i ) {
		if( i >= palettes.length )
			return;
		if( currentPalette != palettes[ i ] ) {
			if( frameCache != null ) {
				if( frameCache[ i ] == null ) {
					int size = frameTotal;
					if( frameSizes != null )
						size = frameSizeCount;
					frameCache[ i ] = new Image[ size ];
				}
				currentImages = frameCache[ i ];
			}
		}
		
    currentPalette = palettes[ i ];
  }

  // run-length decodes a frame into pixelBuffer
  public void decode( int frame, int pixels ) {
		// The bits above indexBits give a count n that writes n+1 pixels, 0 meaning one; the low
		// bits pick the colour. Example with 4 index bits: 0x32 writes four pixels of colour 2.
		int pos = 0;
    // A frame larger than the shared buffer gets a buffer of its size.
    if( pixelBuffer.length < pixels )
      pixelBuffer = new int[ pixels ];
    int dataPos = frameOffsets[ frame ] & 0xFFFF;
    while( pos < pixels ) {
      int rep = ( frameData[ dataPos ] & 0xFF ) >> indexBits;
      if( rep == 0 ) {
				int pal = frameData[ dataPos++ ] & 0xFF;
        pixelBuffer[ pos++ ] = currentPalette[ pal & indexMask ];
      } else {
				int pal = frameData[ dataPos++ ] & 0xFF;
        int broadcastColor = currentPalette[ pal & indexMask ];
        rep += pos;
        while( rep >= pos )
					pixelBuffer[ pos++ ] = broadcastColor;
      }
    }
  }

  // maps the flip bits of an attribute to a drawRegion transform
  public static final int getTransform( int mf ) {
    // 0x40 turns the frame upside down, 0x80 mirrors it, and both turn it half round.
    switch( mf & 0xC0 ) {
      case 0x40:
        return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
      case 0x80:
        return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
      case 0xC0:
        return javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
    }
    // No flip bits means TRANS_NONE.
    return 0;
  }
	
  /**
   * Simple sprites draw the whole frame at (x, y); composed ones are culled against the clip and
   * drawn part by part. Uncached flipped images go through createRGBImage and drawRegion,
   * unflipped ones through drawRGB.
   */
  public void paint( int frame, int x, int y, int mf ) {
		if( frameSizes == null ) {
			selectFrame( frame );
			if( currentImages == null ) {
				decode( frame, w * h );
				if( ( mf & 0xC0 ) != 0 ) {
					g.drawRegion( Image.createRGBImage( pixelBuffer, w, h, ( flags & 0x10000 ) != 0 ), 0, 0, w, h, getTransform( mf ), x, y, Graphics.LEFT | Graphics.TOP );
				} else
					g.drawRGB( pixelBuffer, 0, w, x, y, w, h, ( flags & 0x10000 ) != 0 );
			} else {
				// Misses are cached on demand; images are stored unflipped and flipped when drawn.
				if( currentImages[ frame ] == null )
					cacheFrame( frame, mf );
				if( ( mf & 0xC0 ) != 0 )
					g.drawRegion( currentImages[ frame ], 0, 0, w, h, getTransform( mf ), x, y, Graphics.LEFT | Graphics.TOP );
				else
					g.drawImage( currentImages[ frame ], x, y, Graphics.LEFT | Graphics.TOP );
			}
			return;
		}	
			
		if( frame >= frameTotal )
			return;
		// Frames starting past the clip's right or bottom edge are skipped before selection, those
		// ending before its left or top edge after selectFrame gives their size.
		if( x >= g.getClipX() + g.getClipWidth() || y >= g.getClipY() + g.getClipHeight() )
			return;
		selectFrame( frame );
 		if( x + w < g.getClipX() || y + h < g.getClipY() )
			return;
		
		int p = partIndex[ frame ];

		for( int i=0; i<partsPerFrame[ frame ]; ++i ) {
			int nextFrame = ( frameParts[ p * 4 + 0 ] & 0xFF ) + ( ( frameParts[ p * 4 + 1 ] & 0x1F ) << 8 );
			int rmf = 0;
			int nextX = x + frameParts[ p * 4 + 2 ];
			int nextY = y + frameParts[ p * 4 + 3 ];
			// Mirroring reflects the part within the frame width. Example: w 20, offset 2 and part
			// width 8 give nextX = x + 10.
			if( ( mf & 0x80 ) != 0 ) {
				nextX = x + w - frameParts[ p * 4 + 2 ] - frameSizes[ nextFrame * 2 + 0 ];
				rmf ^= 0x80;
			}
			if( ( mf & 0x40 ) != 0 ) {
				nextY = y + h - frameParts[ p * 4 + 3 ] - frameSizes[ nextFrame * 2 + 1 ];
				rmf ^= 0x40;
			}
			// The part's own flip bits are XORed in, so a mirrored part in a mirrored frame draws
			// unmirrored.
			if( ( ( frameParts[ p * 4 + 1 ] & ( 0x80 | 0x40 | 0x20 ) ) & 32 ) != 0 )
				rmf ^= 0x80;
			if( ( ( frameParts[ p * 4 + 1 ] & ( 0x80 | 0x40 | 0x20 ) ) & 64 ) != 0 )
				rmf ^= 0x40;
			
			int nextW = frameSizes[ nextFrame * 2 + 0 ];
			int nextH = frameSizes[ nextFrame * 2 + 1 ];
			if( currentImages == null ) {
				decode( nextFrame, nextW * nextH );
				if( ( rmf & 0xC0 ) != 0 ) {
					g.drawRegion( Image.createRGBImage( pixelBuffer, nextW, nextH, ( flags & 0x10000 ) != 0 ), 0, 0, nextW, nextH, getTransform( rmf ), nextX, nextY, Graphics.LEFT | Graphics.TOP );
				} else
					g.drawRGB( pixelBuffer, 0, nextW, nextX, nextY, nextW, nextH, ( flags & 0x10000 ) != 0 );
			} else {
				if( currentImages[ nextFrame ] == null )
					cacheFrame( nextFrame, mf );
				if( ( rmf & 0xC0 ) != 0 )
					g.drawRegion( currentImages[ nextFrame ], 0, 0, nextW, nextH, getTransform( rmf ), nextX, nextY, Graphics.LEFT | Graphics.TOP );
				else
					g.drawImage( currentImages[ nextFrame ], nextX, nextY, Graphics.LEFT | Graphics.TOP );
			}
			++p;
		}
  }

	/**
	 * Every sprite paints on this one Graphics, so it must be set before paint.
	 */
	public static final void setGraphics( Graphics _g ) { 
		g = _g;
	}
	
  /**
   * Clearing currentPalette makes setPalette(0) pick up the newly created cache row.
   */
  public void reset() {
		if( frameCache == null )
			frameCache = new Image[ palettes.length ][];
		currentPalette = null;
		setPalette( 0 );
  }
	
  /**
   * Dropping both references sends paint back to decoding on each draw until reset.
   */
  public void releaseImages() {
    if( currentImages == null )
      return;
    frameCache = null;
    currentImages = null;
  }
  
  public void cacheFrame( int frame, int attr ) {
		// A composed part has its own size; selecting it would change the w and h that paint
		// still mirrors the frame's other parts in.
		if( frameSizes == null ) {
			selectFrame( frame );
			decode( frame, w * h );
			currentImages[ frame ] = Image.createRGBImage( pixelBuffer, w, h, ( flags & 0x10000 ) != 0 );
		} else {
			// Part images take their size from frameSizes and always keep alpha, whatever flag
			// 0x10000 says.
			decode( frame, frameSizes[ frame * 2 + 0 ] * frameSizes[ frame * 2 + 1 ] );
			currentImages[ frame ] = Image.createRGBImage( pixelBuffer, frameSizes[ frame * 2 + 0 ], frameSizes[ frame * 2 + 1 ], true );
		}
  }
}
