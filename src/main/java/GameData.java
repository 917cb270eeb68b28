/**
 * Static lookup tables read by the drawing and sound helpers. Each frame index selects a
 * four-short record in frameData (source x, source y, width, height inside one image) and, at the
 * same index, an image number in spriteIndex that Utils.getImage loads as "/n.png". strings stays
 * null until GameMidlet's constructor fills it from a resource, and Utils.getString indexes it
 * directly. sinTable is sampled by Utils.sinScaled. The menu, stage and animation tables are plain
 * data with no logic here.
 */
public class GameData
{
	public static final short[] menuStates = { 1, 2, 4, 5, 6, 7, -3 };
	
	public static final short[] menuStrings = { 6, 5, 7, 9, 10, 11, 12 };
	
	public static final short[] stageLabels = { 1, 2, 3, -1, 13 };
	
	public static String[] strings;
	
	/**
	 * Holds 48 entries, one per frame, matching the 48 four-short records in frameData; frames 44
	 * and 45 come from image 14 and the last two from image 10. Both tables must grow together,
	 * since drawFrame indexes them with the same frame number.
	 */
	public static short[] spriteIndex = { 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2,
			2, 2, 2, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 14, 14, 10, 10 };
	

	/**
	 * Records start at frameIndex * 4; e.g. frame 0 reads 35, 0, 25, 18, a 25 by 18 region at (35,
	 * 0) of image 0, and frame 44 reads 0, 0, 10, 7, which drawWrapped sizes its scrollbar from.
	 */
	public static short[] frameData = { 35, 0, 25, 18, 0, 0, 35, 19, 35, 0, 25, 35, 0, 0, 35, 40,
			0, 0, 18, 18, 18, 0, 21, 18, 40, 0, 25, 18, 65, 0, 19, 18, 84, 0, 18, 18, 102, 0, 19,
			18, 121, 0, 25, 18, 146, 0, 22, 18, 357, 0, 35, 24, 392, 0, 33, 24, 425, 0, 29, 31, 454,
			0, 28, 34, 0, 0, 24, 35, 24, 0, 28, 34, 52, 0, 31, 28, 83, 0, 33, 24, 116, 0, 35, 24,
			151, 0, 33, 24, 184, 0, 29, 31, 213, 0, 28, 34, 241, 0, 24, 35, 265, 0, 28, 34, 293, 0,
			31, 29, 324, 0, 33, 24, 0, 0, 88, 32, 88, 0, 88, 32, 176, 0, 88, 32, 264, 0, 88, 32, 0,
			0, 19, 18, 19, 0, 19, 18, 38, 0, 19, 18, 57, 0, 19, 18, 76, 0, 19, 18, 95, 0, 19, 18,
			114, 0, 19, 18, 133, 0, 19, 18, 152, 0, 19, 18, 171, 0, 19, 18, 190, 0, 19, 18, 209, 0,
			19, 18, 0, 0, 10, 7, 0, 7, 10, 7, 0, 0, 26, 26, 0, 26, 26, 26 };
	
	public static final short[] zeros = new short[54];
	
	public static final short[] EMPTY = new short[] {};

	public static final short[][] animations = { { 0, 100, 1, 0 }, { 1, 60, 16, 12, 13, 14, 15,
			16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28 }, { 1, 60, 16, 12, 13, 14, 15, 16,
			17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28 }, { 0, 100, 1, 1 }, { 0, 100, 1, 1 }, };

	public static final short stageAnimations[] = { 0, 1, 2, 3, 4 };

	/**
	 * Bytes above 127 are written as casts to fit the signed type; Utils.unsignedByte maps such
	 * values back to 0 to 255.
	 */
	public static final byte[] blob = { 48, 21, (byte) 204, (byte) 202, (byte) 246, 56,
			(byte) 189, 56, (byte) 136, (byte) 154, 53, (byte) 180, 15, 30, (byte) 139,
			(byte) 135, (byte) 199, 124, 43, (byte) 213, (byte) 231, (byte) 243, 49, (byte) 157,
			(byte) 200, 59, (byte) 204, (byte) 184, (byte) 221, (byte) 202, (byte) 129, 48, 14,
			(byte) 161, 39, 36, (byte) 142, 63, 117, (byte) 216, (byte) 250, (byte) 137, (byte) 194,
			33, (byte) 154, 69, (byte) 231, (byte) 191, 43, 15, (byte) 235, (byte) 128, (byte) 243,
			(byte) 165, 113, 76, (byte) 167, (byte) 189, 9, 115, (byte) 206, (byte) 226, 65,
			(byte) 130, (byte) 188, 41, (byte) 241, (byte) 181, 62, (byte) 213, 95, 44, 108,
			(byte) 231, (byte) 180, (byte) 230, (byte) 221, 42, 59, 123, 58, 121, (byte) 188,
			(byte) 198, (byte) 133, 33, (byte) 183, (byte) 165, (byte) 184, (byte) 129, 36, 89,
			(byte) 216, 91, 119, (byte) 233, 104, 45, (byte) 195, (byte) 218, 68, 105, 16,
			(byte) 203, 61, 122, (byte) 208, 105, 64, (byte) 148, (byte) 241, (byte) 224, 35, 85,
			(byte) 233, (byte) 137, (byte) 145, 67, 26, (byte) 207, (byte) 154, (byte) 240, 17,
			(byte) 142, 71, 29, 8, (byte) 250, (byte) 205, (byte) 230, (byte) 238, (byte) 135, 23,
			108, 112, 38, (byte) 170, 108, 58, 6, 92, (byte) 191, 51, (byte) 235, 32, 106, 118,
			(byte) 159, 72, 64, 34, 12, (byte) 165, (byte) 174, (byte) 128, (byte) 141, (byte) 183,
			(byte) 200, 66, 56, 115, (byte) 136, 0, (byte) 170, (byte) 215, 44, (byte) 245, (byte) 150, 1,
			(byte) 168, (byte) 153, (byte) 166, 112, (byte) 128, 18, 51, (byte) 207, (byte) 243,
			94, 54, (byte) 134, 38, 30, (byte) 182, 126, 18, 93, 60, (byte) 242, 43, 22, (byte) 166,
			50, (byte) 187, (byte) 255, 114, 12, 127, (byte) 227, 98, (byte) 236, 99, 97, 17, 19,
			70, (byte) 244, (byte) 252, 88, 30, (byte) 156, (byte) 233, (byte) 194, (byte) 217, 32,
			5, 52, (byte) 190, 95, 19, 87, (byte) 244, 14, 53, 49, 69, (byte) 141, (byte) 204, 85,
			74, (byte) 227, 57, 112, 93, (byte) 193, (byte) 144, (byte) 193, (byte) 148, (byte) 133,
			79, (byte) 246, (byte) 136, (byte) 207, (byte) 141, (byte) 150, 107, (byte) 159, 86,
			(byte) 159, 127, (byte) 177, 106, (byte) 220, (byte) 150, 14 };

	/**
	 * Seventeen samples over one turn in equal steps, scaled so 10000 stands for 1, which is why
	 * sinScaled divides by 10000; the closing 0 repeats the first sample.
	 */
	public static final short sinTable[] = { 0, 3828, 7072, 9238, 10000, 9237, 7072, 3826, 0, -3833,
			-7078, -9240, -10000, -9235, -7070, -3822, 0 };
}
