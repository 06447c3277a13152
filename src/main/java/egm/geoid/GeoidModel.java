/*
 * Reads a fixed-size grid of 16-bit heights from a stream into memory once, at construction, and
 * answers lookups by row and column index.
 */
package egm.geoid;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The EGM96 geoid heights of the 15' grid file WW15MGH.DAC: 721 rows from 90N to 90S and 1440
 * columns from 0E eastwards, both in 0.25 degree steps, each a big-endian signed 16-bit height of
 * the geoid above the WGS84 ellipsoid in centimetres.
 */
public class GeoidModel {

	public static final int ROWS = 721;
	public static final int COLUMNS = 1440;

	/**
	 * grid[row][column] in centimetres; set once the whole file has been read.
	 */
	public short[][] grid;

	/**
	 * Reads the whole grid from the stream, which the caller closes. A stream shorter than the
	 * grid throws EOFException and leaves no model.
	 */
	public GeoidModel(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		short[][] heights = new short[ROWS][COLUMNS];
		byte[] row = new byte[COLUMNS * 2];
		for (int r = 0; r < ROWS; r++) {
			data.readFully(row);
			for (int c = 0; c < COLUMNS; c++) {
				// The high byte comes first. The signed high byte is shifted left by 8 and ORed
				// with the unsigned low byte, so 0x01 0x2C gives 300 and 0xFF 0xFE gives -2.
				heights[r][c] = (short) ((row[2 * c] << 8) | (row[2 * c + 1] & 0xff));
			}
		}
		grid = heights;
	}

	/**
	 * The geoid height in centimetres at a grid node: row 0 is 90N, column 0 is 0E.
	 */
	public double getHeight(int row, int col) {
		// Only the array's own bounds check applies: row must be 0 to 720 and col 0 to 1439.
		return grid[row][col];
	}
}
