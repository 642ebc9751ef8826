/*
 * Parses a binary map description into a LevelData. A header is read and discarded, then ten
 * count-prefixed tables of shorts, bytes and ints are stored in flat arrays with a fixed stride
 * per record. Object records point into a shared part pool by first and last index. After parsing,
 * a bounding box is computed for each object from its parts and the sizes of the image clips they
 * use. The stream is closed whether parsing succeeds or fails, and any failure is rethrown to the
 * caller.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class MapLoader {
	/**
	 * patternImages needs an entry for each image group. Null entries are skipped, so images holds
	 * only the non-null ones, in group order.
	 */
	public static LevelData parseMap(DataInputStream stream, Image[] patternImages) throws Exception {
		ObjectList imageList = new ObjectList();
		LevelData dataSource = new LevelData();
		short[] tileTypes;
		short[] vertexData;
		short[] enemySpawn;
		short[] objectIndices;
		short[] groupFlags;
		int[] data;
		int[] mapFlags;
		int[] flagData;
		int[] triggers;
		short[] carryover;

		try {
			// A short and a UTF string at the start are read only to skip past them.
			stream.readShort();
			stream.readUTF();
			byte tileTypeCount = stream.readByte();
			// Two shorts per record, so record i sits at 2i and 2i+1.
			tileTypes = new short[tileTypeCount << 1];

			for (int i = 0; i < tileTypeCount; ++i) {
				tileTypes[i << 1] = stream.readShort();
				tileTypes[(i << 1) + 1] = stream.readShort();
			}

			short vertexCount = stream.readShort();
			// Four values per record; the second comes from a single byte.
			vertexData = new short[vertexCount * 4];

			for (int i = 0; i < vertexCount; ++i) {
				vertexData[i << 2] = stream.readShort();
				vertexData[1 + (i << 2)] = stream.readByte();
				vertexData[2 + (i << 2)] = stream.readShort();
				vertexData[3 + (i << 2)] = stream.readShort();
			}

			// The whole part pool is sized up front by one short. Objects then fill it in order,
			// four values per part.
			enemySpawn = new short[stream.readShort()];
			short count = stream.readShort();
			short dataOffset = 0;
			objectIndices = new short[count << 1];

			for (int i = 0; i < count; ++i) {
				// Each object stores the pool index of its first value and of its last. Two parts
				// starting at 8 give 8 and 15; an object with no parts starting at 8 gives 8 and
				// 7.
				objectIndices[i << 1] = dataOffset;

				short partCount = stream.readShort();
				for (int part = 0; part < partCount; ++part) {
					enemySpawn[dataOffset++] = stream.readShort();
					enemySpawn[dataOffset++] = stream.readShort();
					enemySpawn[dataOffset++] = stream.readShort();
					enemySpawn[dataOffset++] = stream.readByte();
				}

				objectIndices[(i << 1) + 1] = (short) (dataOffset - 1);
			}

			short frameCount = stream.readShort();
			byte groupCount = stream.readByte();
			// Four shorts per clip. The third and fourth are read below as the clip's width and
			// height.
			groupFlags = new short[frameCount << 2];
			short frameOffset = 0;
			short[] groupOffsets = new short[groupCount];
			short groupTotal = 0;

			for (int i = 0; i < groupCount; ++i) {
				groupOffsets[i] = groupTotal;

				short framesInGroup = stream.readShort();
				for (int frame = 0; frame < framesInGroup; ++frame) {
					groupFlags[frameOffset++] = stream.readShort();
					groupFlags[frameOffset++] = stream.readShort();
					groupFlags[frameOffset++] = stream.readShort();
					groupFlags[frameOffset++] = stream.readShort();
				}

				groupTotal += framesInGroup;
				if (patternImages[i] != null) {
					imageList.add(patternImages[i]);
				}
			}

			short eventCount = stream.readShort();
			// Five ints per record: four shorts widened to int, then a full int.
			data = new int[eventCount * 5];

			for (int i = 0; i < eventCount; ++i) {
				data[5 * i] = stream.readShort();
				data[5 * i + 1] = stream.readShort();
				data[5 * i + 2] = stream.readShort();
				data[5 * i + 3] = stream.readShort();
				data[5 * i + 4] = stream.readInt();
			}

			short mapFlagCount = stream.readShort();
			// Three ints per record: two shorts, then an int. The next table uses the same layout.
			mapFlags = new int[mapFlagCount * 3];

			for (int i = 0; i < mapFlagCount; ++i) {
				mapFlags[i * 3] = stream.readShort();
				mapFlags[i * 3 + 1] = stream.readShort();
				mapFlags[i * 3 + 2] = stream.readInt();
			}

			short flagCount = stream.readShort();
			flagData = new int[flagCount * 3];

			for (int i = 0; i < flagCount; ++i) {
				flagData[i * 3] = stream.readShort();
				flagData[i * 3 + 1] = stream.readShort();
				flagData[i * 3 + 2] = stream.readInt();
			}

			short triggerCount = stream.readShort();
			triggers = new int[triggerCount * 5];

			for (int i = 0; i < triggerCount; ++i) {
				triggers[5 * i] = stream.readShort();
				triggers[5 * i + 1] = stream.readShort();
				triggers[5 * i + 2] = stream.readShort();
				triggers[5 * i + 3] = stream.readShort();
				triggers[5 * i + 4] = stream.readInt();
			}

			short carryoverCount = stream.readShort();
			// Two shorts per record.
			carryover = new short[carryoverCount << 1];

			for (int i = 0; i < carryoverCount; ++i) {
				carryover[i << 1] = stream.readShort();
				carryover[(i << 1) + 1] = stream.readShort();
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// The stream is closed here even when an exception is rethrown.
			if (stream != null) {
				stream.close();
			}

		}

		int objectCount = objectIndices.length >> 1;
		short[] bounds = new short[objectCount << 2];

		// Bounding box of each object's parts whose lowest flag bit is clear; -1 size when the object is empty.
		for (int j = 0; j < objectCount; ++j) {
			boolean firstVertex = true;
			short minX = 0;
			short minY = 0;
			short maxX = 0;
			short maxY = 0;
			short start = objectIndices[j << 1];
			short end;
			// end <= start marks an object with no parts. Its size is set to -1 and its position
			// left at 0.
			if ((end = objectIndices[(j << 1) + 1]) <= start) {
				bounds[(j << 2) + 2] = -1;
				bounds[(j << 2) + 3] = -1;
			} else {
				// Part count is (end - start + 1) / 4, so start 8 and end 15 give 2 parts.
				for (int k = 0; k < end - start + 1 >> 2; ++k) {
					// Parts whose fourth value has bit 0 set are left out of the box. If every
					// part is left out, the box stays 0,0,0,0.
					if ((enemySpawn[3 + (k << 2) + start] & 1) == 0) {
						short frameIndex = enemySpawn[(k << 2) + start];
						short partX = enemySpawn[1 + (k << 2) + start];
						short partY = enemySpawn[2 + (k << 2) + start];
						// A part's right and bottom edges add the width and height of the clip it
						// references, found at clip index * 4 + 2 and + 3.
						short partRight = (short) (partX + groupFlags[2 + (frameIndex << 2)]);
						short partBottom = (short) (partY + groupFlags[3 + (frameIndex << 2)]);
						if (firstVertex) {
							minX = partX;
							minY = partY;
							maxX = partRight;
							maxY = partBottom;
							firstVertex = false;
						} else {
							if (partX < minX) {
								minX = partX;
							}

							if (partY < minY) {
								minY = partY;
							}

							if (partRight > maxX) {
								maxX = partRight;
							}

							if (partBottom > maxY) {
								maxY = partBottom;
							}
						}
					}
				}

				// Stored as x, y, width and height, four shorts per object.
				bounds[j << 2] = minX;
				bounds[(j << 2) + 1] = minY;
				bounds[(j << 2) + 2] = (short) (maxX - minX);
				bounds[(j << 2) + 3] = (short) (maxY - minY);
			}
		}

		dataSource.images = imageList.toArray();
		dataSource.animationRanges = tileTypes;
		dataSource.animationSteps = vertexData;
		dataSource.objectPartRanges = objectIndices;
		dataSource.parts = enemySpawn;
		dataSource.imageClips = groupFlags;
		dataSource.arcs = data;
		dataSource.lines = mapFlags;
		dataSource.rects = flagData;
		dataSource.roundRects = triggers;
		dataSource.markerSizes = carryover;
		dataSource.objectBounds = bounds;
		return dataSource;
	}
}
