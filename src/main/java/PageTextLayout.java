/*
 * Turns game text into positioned glyph runs and draws them. loadPage reads a keyed resource into
 * two parallel arrays per page, one holding glyph codes and one holding a column index or
 * parameter byte, and an offset table splits each page into segments. Short strings and byte
 * arrays are converted into a scratch segment at the end of page 0. finishLine or appendToLine
 * then copies that segment into one of thirteen line slots with its pixel width and aligned x, and
 * drawLines paints the slots and resets their count. breakSegments wraps a page-1 segment into
 * 176-pixel lines for drawSegments, breakBytes wraps a flat byte array, and rebuildChat wraps the
 * screen's chat messages; control codes 170 to 191 carry parameter pairs that drawCommand acts on
 * while drawing.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class PageTextLayout
{
	/* ************************************************************************
	/* Поля класса **********************************************************
	/************************************************************************ */
	
	GameCanvas2 canvas;
	/**
	 * Not set by the constructor; it must be assigned before loadPage(0) and before any drawing or
	 * wrapping that reaches sprites, substitutions or scrolling.
	 */
	GameCanvas screen;

	/**
	 * Lookup shared with the canvas: an input byte b maps to the glyph code at glyphOffsets[16] +
	 * b and to its column index at glyphOffsets[17] + b. Glyph code -1 acts as a terminator and
	 * -16 as a substitution.
	 */
	byte[] glyphTable;
	short[] glyphOffsets;
	/**
	 * Each row lists cumulative x positions in a font image. A glyph's low four bits pick the row,
	 * and its column index c gives source x row[c] and width row[c + 1] - row[c]. Example: low
	 * bits 2 and column 3 give x 21 and width 27 - 21 = 6.
	 */
	short[][] glyphWidths;
	/**
	 * Indexed by the same low four bits: glyphHeights is the source height, glyphCropY the source
	 * y and glyphBaseline the downward shift when drawn, so row 2 gives height 11, y 0 and a shift
	 * of 1.
	 */
	byte[] glyphHeights;
	byte[] glyphCropY;
	byte[] glyphBaseline;
	
	/**
	 * Entry 0 is the string inserted for substitution code 28 in breakSegments and drawSegments.
	 */
	private String[] hostNames =
	{
		"wap.studio.example",
		"www.studio.example",
		""
	};
	
	// Откуда берётся текст
	private byte[] pageCharsA = new byte[3103];
	private byte[] pageAttrsA = new byte[3103];
	/**
	 * Page 0 storage holds one glyph code and one column or parameter byte per position.
	 * pageOffsetsA[i] is the start of segment i and pageOffsetsA[i + 1] its end, so 312 offsets
	 * bound at most 311 segments.
	 */
	private short[] pageOffsetsA = new short[312];
	
	private byte[] pageCharsB = new byte[7788];
	private byte[] pageAttrsB = new byte[7788];
	/**
	 * Page 1 storage with the same layout; its 55 offsets bound segments 0 to 53.
	 */
	private short[] pageOffsetsB = new short[55];
	
	/**
	 * Index of the segment after page 0's loaded text, set by loadPage(0). storeText, the
	 * layoutBytes methods and drawText write scratch text at pageOffsetsA[pageIndexBase] and store
	 * its end in the next offset.
	 */
	private int pageIndexBase;
	/**
	 * Per-page views indexed by the page number given to loadPage; entry 1 is the page that
	 * breakSegments and drawSegments work on.
	 */
	byte[][] pageChars = {pageCharsA, pageCharsB};
	byte[][] pageAttrs = {pageAttrsA, pageAttrsB};
	short[][] pageOffsets = {pageOffsetsA, pageOffsetsB};
	/**
	 * Page p is read from "/0" + pageSuffixes[p] + "0", so page 0 comes from /0/s0 and page 1 from
	 * /0/t0.
	 */
	private String[] pageSuffixes = {"/s", "/t"};
	
	// Откуда переносится текст
	private byte[][] lineAttrs = new byte[13][120];
	/**
	 * Thirteen slots of up to 120 positions each. Slots below lineCount hold ordinary lines, and
	 * slot 12 holds the pinned line while pinnedLine is set.
	 */
	private byte[][] lineChars = new byte[13][120];
	/**
	 * Positions used in each slot, counting control codes and their parameter positions.
	 */
	private byte[] lineLengths = new byte[13];
	/**
	 * Pixel width of each slot's text, with neighbouring glyphs overlapping by one pixel. lineX is
	 * the left edge after alignment and lineY the line top.
	 */
	short[] lineWidths 	= new short[13];
	short[] lineY 			= new short[13];
	short[] lineX 			= new short[13];
	/**
	 * Number of ordinary slots filled since the last drawLines, which sets it back to 0.
	 */
	byte lineCount 	= 0;
	/**
	 * While set, finishLine rewrites slot 12 without advancing lineCount, and drawLines draws only
	 * that slot, at screen.baseX, leaving lineCount unchanged.
	 */
	boolean pinnedLine;
	
	// Общие переменные посимвольных функций
	private int charIndex;
	private InputStream resourceStream = null;
	private int currentByte;
	/**
	 * Next free position while loadPage fills a page.
	 */
	private int writePos;
	/**
	 * Segment counter during loadPage. runIndex counts parameter pairs, and inlineIndex walks
	 * inserted text.
	 */
	private int segmentIndex;
	private int runIndex;
	private int inlineIndex;
	
	// Расшифровка текста (ключ - заполнитель)
	private byte[] xorKey =
	{
		 0
	};
	/**
	 * Position in xorKey for the next byte. loadPage resets it to 0, so every page starts at the
	 * first key byte.
	 */
	private int keyIndex;
	/**
	 * Inserted by byte 0x15 in loadPage and read as six (code, attribute) pairs.
	 */
	private byte[] defaultHeader = {-68, 5, 0, 32, 0, 32, 0, 1, 0, 0, 0, 0};
	
	// Разные функции вывода
	int curLine;
	/**
	 * Holds -1 while no highlight is active. Otherwise it holds the x where code -78 began the
	 * highlight, and glyphs and sprites drawn meanwhile get a filled bar behind them.
	 */
	int underlineStart;
	private int colorValue;
	/**
	 * Set by code -76 and cleared by -75. While it is set, glyph 41 is drawn as 42 and every other
	 * glyph code is raised by 64.
	 */
	boolean altGlyphMode;
	
	/**
	 * Drawing cursor shared by drawLines, drawSegments, drawCommand and drawText. lineIndex and
	 * byteIndex point at the current line and position, cursorX is the next glyph's x, and the
	 * glyph fields describe the glyph being drawn.
	 */
	int lineIndex;
	int byteIndex;
	int cursorX;
	int glyphY;
	int glyphWidth;
	int glyphStartX;
	
	// Выравнивание текста
	private short[] segmentStart = new short[500];
	/**
	 * Per-line tables from breakSegments. segmentStart holds start positions plus one extra entry
	 * for the end of the last line, segmentPadding holds the left x, segmentHeights the height and
	 * segmentOffsetY the downward shift for tall sprites.
	 */
	private short[] segmentPadding = new short[500];
	private short[] segmentHeights = new short[500];
	private byte[] segmentOffsetY = new byte[500];
	/**
	 * Top y of the wrapped block: 30 plus any vertical centring gap.
	 */
	private int textTop;
	/**
	 * Space left below the chat, computed by rebuildChat and never negative.
	 */
	int centerOffset;
	private int pageSelector;
	/**
	 * Sum of the wrapped line heights from breakSegments.
	 */
	int textHeight;
	int segmentCount;
	/**
	 * Section tables for segment 53, which this class only reads. breakIndices[s] is the position
	 * where section s starts and alignFlags[s] its alignment; breakHeights[s] receives the
	 * section's height.
	 */
	byte[] alignFlags = new byte[10];
	byte[] spareAlignFlags = new byte[10];
	int[] breakHeights = new int[11];
	int[] breakIndices = new int[11];
	/**
	 * First wrapped line of each section of segment 53, so that drawSegments can draw a single
	 * section.
	 */
	private int[] segmentStartIndex = new int[11];

	// Алгоритм умного переноса строк
	private int scanPos;
	/**
	 * Position just after the latest break candidate. breakWidth holds the line width at that
	 * candidate.
	 */
	private int lastBreak;
	private int runningWidth;
	private int breakWidth;
	/**
	 * Results of breakBytes: lineBreakCount lines, where line i spans breakStarts[i] to
	 * breakStarts[i + 1] with height breakLineHeights[i], and totalHeight is their sum.
	 */
	int lineBreakCount;
	short[] breakStarts = new short[500];
	short[] breakLineHeights = new short[500];
	int totalHeight;
	
	// Чат
	int chatLineCount;
	/**
	 * Chat lines from rebuildChat. Line i spans chatLineStarts[i] to chatLineStarts[i + 1] in
	 * screen.chatBytes and belongs to message chatLineBreaks[i]; chatLineIndex[m] is the first
	 * line of message m.
	 */
	short[] chatLineStarts = new short[500];
	byte[] chatLineBreaks = new byte[500];
	short[] chatLineIndex = new short[101];
	
	/**
	 * Takes the glyph lookup data from the canvas and builds the font metric tables; screen is
	 * left unset.
	 */
	public PageTextLayout(GameCanvas2 canvas)
	{
		this.canvas = canvas;
		
		glyphTable = canvas.scriptData;				// Таблица данных
		glyphOffsets = canvas.scriptOffsets;			// Адреса
		
		glyphWidths = new short[][]
		{
			{ 0, 10, 19, 28, 36, 47, 55, 67, 76, 86, 96, 105, 115,
				126, 136, 146, 156, 165 },
			{ 0, 9, 17, 26, 38, 47, 58, 68, 82, 97, 108, 120, 129,
				138, 152, 161 },
			{ 0, 7, 14, 21, 27, 35, 41, 50, 56, 63, 70, 77, 84,
				91, 98, 105, 112, 119, 126, 135 },
			{ 0, 7, 14, 21, 30, 37, 45, 52, 61, 71, 78, 86, 92,
				98, 106, 112, 120, 125, 131 },
			{ 0, 6, 12, 18, 23, 30, 36, 43, 49, 55, 61, 67, 73,
				80, 86, 92, 98, 104, 110, 116, 122 },
			{ 0, 7, 13, 20, 26, 33, 41, 48, 56, 62, 68, 76, 82,
				86, 93, 101, 110, 119, 125 },
			{ 0, 6, 12, 17, 23, 29, 32, 36, 42, 48, 53, 59, 66,
				69, 72, 75, 78, 81, 88, 93, 96, 100, 104, 111, 118,
				121 },
			{ 0, 6, 11, 17, 23, 29, 35, 42, 49, 56, 62, 69, 73,
				78, 84, 91, 98, 105, 112, 119, 126 },
			{ 0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 56, 63,
				66, 71, 76, 83 },
			{ 0, 5, 11, 17, 24, 30, 36, 42, 48, 54, 60 },
			{ 0, 5, 11, 17, 24, 30, 36, 42, 48, 54, 60 },
			{ 0, 5, 11, 17, 24, 30, 36, 42, 48, 54, 60 },
			{ 0, 5, 11, 17, 24, 30, 36, 42, 48, 54, 60 },
			{ 0, 9, 19, 29, 39, 49, 59, 69, 79, 89, 99, 103 }
		};
		glyphHeights = new byte[]
		{
			0, 0, 11, 11, 12, 11, 13, 10, 7, 10, 10, 10, 10, 11
		};
		glyphCropY = new byte[]
		{
			0, 0, 0, 11, 22, 34, 45, 58, 0, 0, 10, 20, 30, 0
		};
		glyphBaseline = new byte[]
		{
			0, 1, 1, 1,  1,  1,  0,  1, 0, 1,  1,  1,  1, 0
		};
		
	}
	
	/**
	 * Returns the next resource byte XORed with the current key byte, or -1 at end of stream
	 * without using a key byte. If read throws, the exception is swallowed and 0 is returned.
	 */
	private int readKeyedByte()
	{
		int value = 0;
		
		try
		{
			if ((value = resourceStream.read()) == -1)
			{
				return -1;
			}
			
			value ^= xorKey[keyIndex];
			// Cycles through the key, so with a three-byte key successive bytes use key bytes 0,
			// 1, 2, 0 and so on.
			keyIndex = (keyIndex + 1) % xorKey.length;
		}
		catch (IOException e)
		{
		}
		
		return value;
	}
	
	/**
	 * Fills a page's arrays from its resource byte by byte. '|' closes a segment, byte 31 inserts
	 * canvas.statusText, byte 0x15 inserts defaultHeader, bytes 0xAA to 0xBF copy a control code
	 * with its parameter pairs, and any other byte is mapped through glyphTable. Exceptions end
	 * loading quietly and keep whatever was already written.
	 */
	final void loadPage(int page)
	{
		
		/* ********************************************************************
		/* loadPage ******************************************************
		/********************************************************************* */
		
		if (page == 0)
		{
			// Segment 307 of page 0 is appended to screen.chatText below, so the text starts empty
			// on each load of page 0.
			screen.chatText = "";
		}
		
		keyIndex = 0;
		
		try
		{
			// If the resource is missing, the stream is null and the page keeps its earlier
			// contents.
			resourceStream = getClass().getResourceAsStream("/0" + pageSuffixes[page] + "0");
			
			if (resourceStream != null)
			{
				segmentIndex = 0;
				// Segment 0 always starts at position 0. Each '|' stores the next segment's start,
				// so after n separators pageOffsets[page][n] is the start of the open segment.
				pageOffsets[page][0] = 0;
				writePos = 0;
				
				while ((currentByte = readKeyedByte()) != -1)
				{
				
				// Здесь читаются байты длиной в 1 byte
				
					// Если такое значение - конец сегмента
					if (currentByte == '|')
					{
						segmentIndex++;
						pageOffsets[page][segmentIndex] = (short) writePos;
						continue;
					}
					
					// Подстановка строки статуса
					else if (currentByte == 31)
					{
						inlineIndex = 0;
						while (inlineIndex < canvas.statusText.length())
						{
							// Each status character goes in already mapped to its glyph code and
							// column, one position per character.
							pageChars[page][writePos] = glyphTable[glyphOffsets[16] + (byte) canvas.statusText.charAt(inlineIndex)];
							pageAttrs[page][writePos] = glyphTable[glyphOffsets[17] + (byte) canvas.statusText.charAt(inlineIndex)];
							inlineIndex++;
							writePos++;
						}
						
						// The loop left writePos past the last inserted position; stepping back
						// one cancels the shared writePos++ at the end of the outer loop.
						writePos--;
					} 
					
					// Вставка заголовка по умолчанию
					else if (currentByte == 0x15)
					{
						inlineIndex = 0;
						while (inlineIndex < defaultHeader.length)
						{
							// Even bytes of defaultHeader become codes and odd bytes become
							// attributes, so 12 bytes fill 6 positions.
							pageChars[page][writePos] = defaultHeader[inlineIndex++];
							pageAttrs[page][writePos] = defaultHeader[inlineIndex];
							inlineIndex++;
							writePos++;
						}
						
						writePos--;
					} 
					
					// Если такое значение - управляющий код [состояние]
					else if (currentByte >= 0xAA && currentByte <= 0xBF)
					{
						// The code and its count share one position, and each following pair fills
						// one more position. A code with count 2 therefore occupies 3 positions,
						// and the shared writePos++ below steps past the last pair.
						pageChars[page][writePos] = (byte) currentByte;
						
						byte count = (byte) readKeyedByte();
						pageAttrs[page][writePos] = count;
						
						// За управляющим кодом следует заданное число пар байтов
						runIndex = 0;
						while (runIndex < count)
						{
							writePos++;
							
							currentByte = readKeyedByte();
							pageChars[page][writePos] = (byte) currentByte;
							
							currentByte = readKeyedByte();
							pageAttrs[page][writePos] = (byte) currentByte;
							
							runIndex++;
						}
					}
					
					else
					{
					
				// Преобразуем в коды глифов шрифта
						
						pageChars[page][writePos] = glyphTable[glyphOffsets[16] + currentByte];
						pageAttrs[page][writePos] = glyphTable[glyphOffsets[17] + currentByte];
						
						// Сегмент 307 первой страницы дополнительно сохраняется как текст
						if (page == 0 && segmentIndex == 307)
						{
							// Appends the raw input byte, not its glyph code, as a char.
							screen.chatText += (char) currentByte;
						}
					}
						
					writePos++;
				}
				
				// Для первой страницы запоминаем номер свободного сегмента
				if (page == 0)
				{
					// segmentIndex now names the segment after the last '|'; its start offset is
					// where scratch text gets written.
					pageIndexBase = segmentIndex;
				}
				
			}
			
			resourceStream.close();
			resourceStream = null;
		}
		
		catch (IOException e)
		{
		}
		
		catch (Exception ex)
		{
		}
		
	}
	
	/********************************************** Вывод на экран ***********/
	
	final void layoutText(int x, int y, int align, String text, int flags)
	{
		// Starts a new line at (x, y) from the string.
		storeText(text);
		// The scratch segment becomes a new slot at (x, y), and flags select a glyph remap in
		// finishLine.
		finishLine(x, y, align, pageIndexBase, flags);
	}
	
	final void layoutTextAt(int x, int y, int align, String text, int flags)
	{
		// storeText overwrites the scratch segment, which is harmless because finishLine already
		// copied the earlier text into the slot.
		storeText(text);
		// x and y are not used. The text continues the line last started by finishLine.
		appendToLine(align, pageIndexBase);
	}
	
	/**
	 * Converts data from offset into the scratch segment and appends it to the current line. A
	 * length of 0 means data.length, still counted from offset.
	 */
	final void layoutBytes(int x, int y, int align, byte[] data, int offset, int length)
	{
		if (length == 0)
		{
			length = data.length;
		}
		
		int skipCount = 0;
		charIndex = 0;
		
		while (charIndex < length)
		{
			int charVal;
			
			// A control byte from 170 to 191 is followed by a count byte and then count pairs; any
			// other byte is mapped through glyphTable.
			if (((charVal = data[offset + charIndex] & 0xFF) >= 170) && (charVal <= 191))
			{
				pageCharsA[pageOffsetsA[pageIndexBase] + charIndex - skipCount] = (byte) charVal;
				skipCount++;
				charIndex++;
				
				byte lenByte = data[offset + charIndex];
				pageAttrsA[(pageOffsetsA[pageIndexBase] + charIndex) - skipCount] = lenByte;
				
				runIndex = 0;
				while (runIndex < lenByte)
				{
					charIndex++;
					
					int byteA = data[offset + charIndex] & 0xFF;
					pageCharsA[pageOffsetsA[pageIndexBase] + charIndex - skipCount] = (byte) byteA;
					
					skipCount++;
					charIndex++;
					
					int byteB = data[offset + charIndex] & 0xFF;
					pageAttrsA[(pageOffsetsA[pageIndexBase] + charIndex) - skipCount] = (byte) byteB;
					
					runIndex++;
				}
			} else
			{
				pageCharsA[pageOffsetsA[pageIndexBase] + charIndex - skipCount] = glyphTable[glyphOffsets[16] + charVal];
				pageAttrsA[pageOffsetsA[pageIndexBase] + charIndex - skipCount] = glyphTable[glyphOffsets[17] + charVal];
			}
			
			charIndex++;
		}
		
		// Each control code folds its count byte and each pair into shared positions, and
		// skipCount counts the input bytes that vanish. Input code, 2, a, b, c, d gives 6 bytes,
		// skipCount 3 and the positions (code, 2), (a, b), (c, d).
		pageOffsetsA[pageIndexBase + 1] = (short) (pageOffsetsA[pageIndexBase] + length - skipCount);
		
		appendToLine(align, pageIndexBase);
	}
	
	/**
	 * Converts a string into the scratch segment with the same folding as layoutBytes, treating
	 * each char as one input byte.
	 */
	private void storeText(String str)
	{
		int skipCount = 0;
		charIndex = 0;
		
		while (charIndex < str.length())
		{
			int charCode = str.charAt(charIndex);
			// Chars above 500 move down by 848, so char 1040 becomes 192 and fits the single-byte
			// lookup.
			if (charCode > 500)
			{
				charCode -= 848;
			}
			
			if (((charCode >= 170) && (charCode <= 191)))
			{
				pageCharsA[pageOffsetsA[pageIndexBase] + charIndex - skipCount] = (byte) charCode;
				skipCount++;
				charIndex++;
				
				// The count is the next char, and count pairs of chars follow. A string that ends
				// before them throws StringIndexOutOfBoundsException.
				byte lenByte = (byte) str.charAt(charIndex);
				pageAttrsA[(pageOffsetsA[pageIndexBase] + charIndex) - skipCount] = lenByte;
				
				runIndex = 0;
				while (runIndex < lenByte)
				{
					charIndex++;
					
					char ch = str.charAt(charIndex);
					pageCharsA[pageOffsetsA[pageIndexBase] + charIndex - skipCount] = (byte) ch;
					
					skipCount++;
					charIndex++;
					
					char ch2 = str.charAt(charIndex);
					pageAttrsA[(pageOffsetsA[pageIndexBase] + charIndex) - skipCount] = (byte) ch2;
					
					runIndex++;
				}
			} else
			{
				pageCharsA[pageOffsetsA[pageIndexBase] + charIndex - skipCount] = glyphTable[glyphOffsets[16] + charCode];
				pageAttrsA[pageOffsetsA[pageIndexBase] + charIndex - skipCount] = glyphTable[glyphOffsets[17] + charCode];
			}
			
			charIndex++;
		}
		
		pageOffsetsA[pageIndexBase + 1] = (short) (pageOffsetsA[pageIndexBase] + str.length() - skipCount);
	}
	
	/**
	 * Byte-array counterpart of layoutText: converts data as layoutBytes does, then starts a new
	 * slot at (x, y) with flags.
	 */
	final void layoutBytesAt(int x, int y, int align, byte[] data, int offset, int length, int flags)
	{
		if (length == 0)
		{
			length = data.length;
		}
		
		int skipCount = 0;
		charIndex = 0;
		
		while (charIndex < length)
		{
			int charVal;
			
			if (((charVal = data[offset + charIndex] & 0xFF) >= 170) && (charVal <= 191))
			{
				pageCharsA[pageOffsetsA[pageIndexBase] + charIndex - skipCount] = (byte) charVal;
				skipCount++;
				charIndex++;
				
				byte lenByte = data[offset + charIndex];
				pageAttrsA[(pageOffsetsA[pageIndexBase] + charIndex) - skipCount] = lenByte;
				
				runIndex = 0;
				while (runIndex < lenByte)
				{
					charIndex++;
					
					int byteA = data[offset + charIndex] & 0xFF;
					pageCharsA[pageOffsetsA[pageIndexBase] + charIndex - skipCount] = (byte) byteA;
					
					skipCount++;
					charIndex++;
					
					int byteB = data[offset + charIndex] & 0xFF;
					pageAttrsA[(pageOffsetsA[pageIndexBase] + charIndex) - skipCount] = (byte) byteB;
					
					runIndex++;
				}
			} else
			{
				pageCharsA[pageOffsetsA[pageIndexBase] + charIndex - skipCount] = glyphTable[glyphOffsets[16] + charVal];
				pageAttrsA[pageOffsetsA[pageIndexBase] + charIndex - skipCount] = glyphTable[glyphOffsets[17] + charVal];
			}
			
			charIndex++;
		}
		
		pageOffsetsA[pageIndexBase + 1] = (short) (pageOffsetsA[pageIndexBase] + length - skipCount);
		
		finishLine(x, y, align, pageIndexBase, flags);
	}
	
	/**
	 * Copies segment startIdx of page 0 into a slot and measures it. Glyph widths add up with one
	 * pixel of overlap per position, sprite codes add their width, and parameter positions add
	 * nothing. The slot's x then moves by the alignment share of that width, and lineCount
	 * advances unless the line is pinned.
	 */
	final void finishLine(int x, int y, int align, int startIdx, int flags)
	{
		// Выяснить номер строки
		if (pinnedLine)
		{
			// The pinned line always uses the last slot and is rewritten on each call.
			curLine = 12;
		}
		else
		{
			curLine = lineCount;
		}
		
		// Взять длину сегмента
		lineLengths[curLine] = (byte) (pageOffsetsA[startIdx + 1] - pageOffsetsA[startIdx]);
		// Начальная ширина строки: минус (длина - 1)
		lineWidths[curLine] = (short) -(lineLengths[curLine] - 1);
		// Координаты строки
		lineX[curLine] = (short) x;
		lineY[curLine] = (short) y;
		
		int skipCount = 0;
		charIndex = 0;
		
		while (charIndex < lineLengths[curLine])
		{
			lineChars[curLine][charIndex] = pageCharsA[pageOffsetsA[startIdx] + charIndex];
			lineAttrs[curLine][charIndex] = pageAttrsA[pageOffsetsA[startIdx] + charIndex];
			
			// Terminator positions are copied but add no width.
			if (pageCharsA[pageOffsetsA[startIdx] + charIndex] != -1)
			{
				// Пропуск параметров управляющего кода
				if (skipCount > 0)
				{
					skipCount--;
					
				// если код управляющий, то начало требуемых кодом чисел
				} else if ((lineChars[curLine][charIndex] >= -86) && (lineChars[curLine][charIndex] <= -65))
				{
					// skipCount is the parameter count, so that many following positions are
					// skipped. After any sprite width is added, skipCount + 1 is added back,
					// cancelling the one-pixel overlap that the start value charged for the code
					// and its parameters.
					skipCount = lineAttrs[curLine][charIndex];
					
					// Коды спрайтов: учитываем их ширину
					if ((lineChars[curLine][charIndex] >= -71) && (lineChars[curLine][charIndex] <= -68))
					{
						// Ширина из двух байт
						int spriteWidth = ((pageCharsA[pageOffsetsA[startIdx] + charIndex + 1] & 0xff) << 8) + (pageAttrsA[pageOffsetsA[startIdx] + charIndex + 1] & 0xff);
						
						// если ширина есть, то сложение
						if (spriteWidth > 0)
						{
							// Width is a 16-bit value whose high byte is the first parameter's
							// code byte and whose low byte is its attribute byte.
							lineWidths[curLine] += spriteWidth;
							
						// если нет, то ширина берётся из данных спрайта
						} else
						{
							// Code -69 always measures sprite 342; the other sprite codes read the
							// sprite number from the third parameter.
							int spriteNum = lineChars[curLine][charIndex] == -69 ? 342 : ((pageCharsA[pageOffsetsA[startIdx] + charIndex + 3] & 0xff) << 8) + (pageAttrsA[pageOffsetsA[startIdx] + charIndex + 3] & 0xff);
							lineWidths[curLine] += screen.getSpriteInfo(spriteNum)[0];
						}
					}
					
					// Учитываем байты параметров
					lineWidths[curLine] -= -(skipCount + 1);
					
				// Обычный символ
				} else
				{
					// Flags remap ordinary glyphs before they are measured. Flag 1 applies the
					// same change as altGlyphMode, flags 2 to 5 replace the listed code and
					// attribute pairs, and any other value leaves the glyph unchanged. The width
					// added afterwards is that of the remapped glyph.
					switch (flags)
					{
						case 1:
							if (lineChars[curLine][charIndex] == 41)
							{
								lineChars[curLine][charIndex]++;
							} else
							{
								lineChars[curLine][charIndex] += 64;
							}
						break;
						
						case 2:
							if (lineChars[curLine][charIndex] == 41)
							{
								lineChars[curLine][charIndex] += 20;
							}
							else
							{
								if ((lineChars[curLine][charIndex] == 6) && (lineAttrs[curLine][charIndex] == 14))
								{
									lineChars[curLine][charIndex] = 61;
									lineAttrs[curLine][charIndex] = 10;
								}
							}
						break;
						
						case 3:
							if ((lineChars[curLine][charIndex] == 41) || ((lineChars[curLine][charIndex] == 6) && (lineAttrs[curLine][charIndex] == 12)))
							{
								lineChars[curLine][charIndex] = 24;
							}
							else
							{
								if ((((lineChars[curLine][charIndex] == 2) || (lineChars[curLine][charIndex] == 4))) && (lineAttrs[curLine][charIndex] == 10))
								{
									lineChars[curLine][charIndex] = 24;
								}
								else
								{
									if (((lineChars[curLine][charIndex] == 2) || (lineChars[curLine][charIndex] == 4)) && (lineAttrs[curLine][charIndex] == 12))
									{
										lineChars[curLine][charIndex] = 24;
										lineAttrs[curLine][charIndex] = 11;
									}
									else
									{
										if ((lineChars[curLine][charIndex] == 3) && (lineAttrs[curLine][charIndex] == 15))
										{
											lineChars[curLine][charIndex] = 24;
										}
										else
										{
											if ((lineChars[curLine][charIndex] == 6) && (lineAttrs[curLine][charIndex] == 10))
											{
												lineChars[curLine][charIndex] = 24;
												lineAttrs[curLine][charIndex] = 14;
											}
										}
									}
								}
							}
						break;

						case 4:
							if (lineChars[curLine][charIndex] == 41)
							{
								lineChars[curLine][charIndex] += 2;
							}
						break;
						
						case 5:
							if (lineChars[curLine][charIndex] == 41)
							{
								lineChars[curLine][charIndex] += 3;
							}
						break;
					}
					
					// Прибавить к общей длине из ширин букв
					lineWidths[curLine] += glyphWidths[lineChars[curLine][charIndex] & 0xf][lineAttrs[curLine][charIndex] + 1] - glyphWidths[lineChars[curLine][charIndex] & 0xf][lineAttrs[curLine][charIndex]];
				}
			}
			
			charIndex++;
		}
		
		// align 0 keeps the start, 1 centres and 2 right-aligns. A 40-pixel line with align 1
		// starts 20 pixels to the left of the given point.
		lineX[curLine] -= ((lineWidths[curLine] * align) / 2);
		
		if (!pinnedLine)
		{
			lineCount++;
		}
	}
	
	/**
	 * Appends segment startIdx of page 0 to the end of slot curLine, measuring as finishLine does
	 * but without flag remaps. The slot then moves left by the alignment share of the added width
	 * only. Example with align 1: a 40-pixel line centred on x 100 starts at 80, and adding 20
	 * pixels moves it to 70, keeping the centre at 100.
	 */
	private void appendToLine(int align, int startIdx)
	{
		short previousWidth = lineWidths[curLine];
		// Charges the one-pixel overlap for the new positions, as finishLine does for the first
		// part.
		lineWidths[curLine] += -(pageOffsetsA[startIdx + 1] - pageOffsetsA[startIdx] - 1);
		
		int skipCount = 0;
		charIndex = 0;
		
		while (charIndex < pageOffsetsA[startIdx + 1] - pageOffsetsA[startIdx])
		{
			lineChars[curLine][lineLengths[curLine] + charIndex] = pageCharsA[pageOffsetsA[startIdx] + charIndex];
			lineAttrs[curLine][lineLengths[curLine] + charIndex] = pageAttrsA[pageOffsetsA[startIdx] + charIndex];
			
			if (skipCount > 0)
			{
				skipCount--;
				
			} else if ((lineChars[curLine][lineLengths[curLine] + charIndex] >= -86) && (lineChars[curLine][lineLengths[curLine] + charIndex] <= -65))
			{
				skipCount = lineAttrs[curLine][lineLengths[curLine] + charIndex];
				
				if ((lineChars[curLine][lineLengths[curLine] + charIndex] >= -71) && (lineChars[curLine][lineLengths[curLine] + charIndex] <= -68))
				{
					int spriteWidth = ((pageCharsA[pageOffsetsA[startIdx] + charIndex + 1] & 0xff) << 8) + (pageAttrsA[pageOffsetsA[startIdx] + charIndex + 1] & 0xff);
					
					if (spriteWidth > 0)
					{
						lineWidths[curLine] += spriteWidth;
					} else
					{
						int spriteNum = lineChars[curLine][lineLengths[curLine] + charIndex] == -69 ? 342 : ((pageCharsA[pageOffsetsA[startIdx] + charIndex + 3] & 0xff) << 8) + (pageAttrsA[pageOffsetsA[startIdx] + charIndex + 3] & 0xff);
						lineWidths[curLine] += screen.getSpriteInfo(spriteNum)[0];
					}
				}
				lineWidths[curLine] -= -(skipCount + 1);
			} else
			{
				// Glyph width is read from the page arrays, which hold the same values just copied
				// into the slot.
				lineWidths[curLine] += glyphWidths[pageCharsA[pageOffsetsA[startIdx] + charIndex] & 0xf][pageAttrsA[pageOffsetsA[startIdx] + charIndex] + 1] - glyphWidths[pageCharsA[pageOffsetsA[startIdx] + charIndex] & 0xf][pageAttrsA[pageOffsetsA[startIdx] + charIndex]];
			}
			
			charIndex++;
		}
		
		// lineLengths grows only after the loop, because the loop indexes the slot from the old
		// length.
		lineLengths[curLine] += pageOffsetsA[startIdx + 1] - pageOffsetsA[startIdx];
		lineX[curLine] -= ((lineWidths[curLine] - previousWidth) * align) / 2;
	}
	
	/**
	 * Writes text into the scratch segment, mapping each char directly through glyphTable with no
	 * control codes and no char shift, and returns its width with one-pixel overlap. With gfx null
	 * it only measures; otherwise it also draws from cursorX at the block's text top and scroll
	 * and advances cursorX. The segment it overwrites is the one storeText fills.
	 */
	private int drawText(String text, Graphics gfx)
	{
		charIndex = 0;
		while (charIndex < text.length())
		{
			char charCode = text.charAt(charIndex);
			pageCharsA[pageOffsetsA[pageIndexBase] + charIndex] = glyphTable[glyphOffsets[16] + charCode];
			pageAttrsA[pageOffsetsA[pageIndexBase] + charIndex] = glyphTable[glyphOffsets[17] + charCode];
			
			charIndex++;
		}
		
		pageOffsetsA[pageIndexBase + 1] = (short) (pageOffsetsA[pageIndexBase] + text.length());
		
		// An empty string measures 1, since the start value is -(0 - 1).
		int textWidth = -((pageOffsetsA[pageIndexBase + 1] - pageOffsetsA[pageIndexBase]) - 1);
		charIndex = 0;
		
		while (charIndex < pageOffsetsA[pageIndexBase + 1] - pageOffsetsA[pageIndexBase])
		{
			textWidth += (glyphWidths[pageCharsA[pageOffsetsA[pageIndexBase] + charIndex] & 0xf][pageAttrsA[pageOffsetsA[pageIndexBase] + charIndex] + 1] - glyphWidths[pageCharsA[pageOffsetsA[pageIndexBase] + charIndex] & 0xf][pageAttrsA[pageOffsetsA[pageIndexBase] + charIndex]]);
			
			if (gfx != null)
			{
				// Y is the text top plus both scroll offsets plus the glyph's baseline shift.
				glyphY = textTop + screen.scrollY + screen.scrollExtra + glyphBaseline[pageCharsA[pageOffsetsA[pageIndexBase] + charIndex] & 0xf];
				glyphWidth = glyphWidths[pageCharsA[pageOffsetsA[pageIndexBase] + charIndex] & 0xf][pageAttrsA[pageOffsetsA[pageIndexBase] + charIndex] + 1] - glyphWidths[pageCharsA[pageOffsetsA[pageIndexBase] + charIndex] & 0xf][pageAttrsA[pageOffsetsA[pageIndexBase] + charIndex]];
				glyphStartX = cursorX;
				
				// The high four bits of the code pick the font image, counted from 13; the low
				// four bits pick the row in the glyph tables.
				int fontImage = 13 + (pageCharsA[pageOffsetsA[pageIndexBase] + charIndex] >> 4);
				screen.drawGlyph(gfx, fontImage, glyphWidths[pageCharsA[pageOffsetsA[pageIndexBase] + charIndex] & 0xf][pageAttrsA[pageOffsetsA[pageIndexBase] + charIndex]], glyphCropY[pageCharsA[pageOffsetsA[pageIndexBase] + charIndex] & 0xf], glyphWidth, glyphHeights[pageCharsA[pageOffsetsA[pageIndexBase] + charIndex] & 0xf], glyphStartX, glyphY, 20);

				// The next glyph starts one pixel inside this one, matching the -1 per position in
				// the width.
				cursorX += glyphWidth - 1;
			}
			
			charIndex++;
		}
		
		return textWidth;
	}
	
	/**
	 * Обработка управляющего кода при выводе: подсветка, режим шрифта, спрайты.
	 * Без массива атрибутов параметры идут парами байтов в том же массиве.
	 */
	
	final void drawCommand(Graphics gfx, byte[] chars, byte[] attrs, int lineTop)
	{
		// Handles the control code at byteIndex with parameters in one of two layouts. With paired
		// arrays, parameter i is 16 bits from chars and attrs at byteIndex + i. With attrs null,
		// the count follows the code in chars and each parameter takes two bytes. Leaves byteIndex
		// on the last parameter byte, so the caller's increment moves past the command.
		byte code = chars[byteIndex];
		byte paramCount = attrs != null ? attrs[byteIndex] : chars[byteIndex + 1];
		
		if (attrs == null)
		{
			// Steps onto the count byte so that parameter reads below start at byteIndex + 1 in
			// both layouts.
			byteIndex++;
		}
		
		switch (code)
		{
			case -78:
				// Начало подсветки: цвет из четырёх байт
				underlineStart = cursorX;
				// The colour is 32 bits from the first two parameters, high byte first.
				colorValue = attrs != null
					? ((chars[byteIndex + 1] & 0xff) << 24) + ((attrs[byteIndex + 1] & 0xff) << 16) + ((chars[byteIndex + 2] & 0xff) << 8)
						+ (attrs[byteIndex + 2] & 0xff)
					: ((chars[byteIndex + 1] & 0xff) << 24) + ((chars[byteIndex + 2] & 0xff) << 16) + ((chars[byteIndex + 3] & 0xff) << 8)
						+ (chars[byteIndex + 4] & 0xff);
				gfx.setColor(colorValue);
				// Marks the highlight start with a 1-pixel bar just left of the cursor, starting
				// one pixel above the line top and 12 pixels high.
				GameCanvas.fillBar(gfx, cursorX - 1, lineTop - 1, 1, 12);
				break;
				
			case -77:
				// Конец подсветки
				underlineStart = -1;
				// The end mark is a 2-pixel bar at the cursor.
				GameCanvas.fillBar(gfx, cursorX, lineTop - 1, 2, 12);
				break;
				
			case -76:
				altGlyphMode = true;
				break;
				
			case -75:
				altGlyphMode = false;
				break;
				
			default:
				break;
		}
		
		if (code >= -78 && code <= -75)
		{
			// Codes -78 to -75 draw no sprite, so only their parameters are skipped.
			byteIndex += paramCount * (attrs != null ? 1 : 2);
			return;
		}
		
		// Параметры спрайта
		int spriteWidth = attrs != null ? ((chars[byteIndex + 1] & 0xff) << 8) + (attrs[byteIndex + 1] & 0xff)
			: ((chars[byteIndex + 1] & 0xff) << 8) + (chars[byteIndex + 2] & 0xff);
		// Sprite parameters in order are width, height, sprite id and vertical alignment as 16-bit
		// values, then a signed x and y offset taken from the high and low bytes of the sixth
		// parameter.
		int spriteHeight = attrs != null ? ((chars[byteIndex + 2] & 0xff) << 8) + (attrs[byteIndex + 2] & 0xff)
			: ((chars[byteIndex + 3] & 0xff) << 8) + (chars[byteIndex + 4] & 0xff);
		int spriteId = attrs != null ? ((chars[byteIndex + 3] & 0xff) << 8) + (attrs[byteIndex + 3] & 0xff)
			: ((chars[byteIndex + 5] & 0xff) << 8) + (chars[byteIndex + 6] & 0xff);
		int valign = attrs != null ? ((chars[byteIndex + 4] & 0xff) << 8) + (attrs[byteIndex + 4] & 0xff)
			: ((chars[byteIndex + 7] & 0xff) << 8) + (chars[byteIndex + 8] & 0xff);
		byte offsetX = attrs != null ? chars[byteIndex + 5] : chars[byteIndex + 9];
		byte offsetY = attrs != null ? attrs[byteIndex + 5] : chars[byteIndex + 10];
		
		// Размеры не заданы: берём из данных спрайта
		if ((code == -70 || code == -69) && spriteWidth == 0)
		{
			// Only codes -70 and -69 take a zero width and the height from sprite data here; -69
			// always uses sprite 342.
			int[] spriteInfo = screen.getSpriteInfo(code == -69 ? 342 : spriteId);
			spriteWidth = spriteInfo[0];
			spriteHeight = spriteInfo[GameCanvas.heightIndex];
		}
		
		// Inside a highlight, sprites get a background bar one pixel narrower than the sprite.
		if (underlineStart >= 0)
		{
			GameCanvas.fillBar(gfx, cursorX, lineTop - 1, spriteWidth - 1, 12);
		}
		
		switch (code)
		{
			case -71:
				// Valign 0 puts the sprite top at the line top, 1 centres the sprite on the
				// 12-pixel line and 2 aligns its bottom. A 20-pixel sprite with valign 1 is raised
				// by (20 - 12) / 2 = 4.
				screen.drawSpriteAnchored(gfx, spriteId, cursorX + offsetX, lineTop - valign * (spriteHeight - 12) / 2 + offsetY, 20);
				cursorX += spriteWidth - 1;
				break;
				
			case -70:
				screen.drawSprite(spriteId, cursorX + offsetX, lineTop - valign * (spriteHeight - 12) / 2 + offsetY);
				cursorX += spriteWidth - 1;
				break;
				
			case -69:
				// Stores the sprite id on the screen and draws sprite 342 instead, at the middle
				// of the sprite's width and lowered by valign times half its height.
				screen.framedSprite = spriteId;
				screen.drawSprite(342, cursorX + offsetX + spriteWidth / 2, lineTop + valign * spriteHeight / 2 + offsetY);
				cursorX += spriteWidth - 1;
				break;
				
			case -68:
				screen.drawSpriteWithState(spriteId, cursorX + offsetX, lineTop - valign * (spriteHeight - 12) / 2 + offsetY, screen.spriteState);
				cursorX += spriteWidth - 1;
				break;
				
			default:
				break;
		}
		
		byteIndex += paramCount * (attrs != null ? 1 : 2);
	}
	
	/* ********************************************************************
	/* Сам вывод на экран
	/* ********************************************************************* */
	
	final void drawLines(Graphics gfx)
	{
		// Draws the filled slots in order, or only slot 12 while pinnedLine is set, then resets
		// lineCount so the next frame lays out its lines again.
		int charCode = 0;
		int charAttr = 0;

		// Highlight and glyph mode start off on each call, then carry from line to line until a
		// code changes them.
		underlineStart = -1;
		altGlyphMode = false;
		
		lineIndex = 0;
		while (lineIndex < lineCount || pinnedLine)
		{
			// Закреплённая часть происходит в 12 строке
			if (pinnedLine)
			{
				lineIndex = 12;
				// Положить Y для 12 слоя
				lineX[12] = (short) screen.baseX;
			}
			
			cursorX = lineX[lineIndex];
			
			byteIndex = 0;
			while (byteIndex < lineLengths[lineIndex])
			{
				// With useDefaultGlyph set, every position, parameter positions included, is drawn
				// as the glyph mapped from byte 42, so the stored text itself is not shown.
				if (screen.useDefaultGlyph)
				{
					charCode = glyphTable[glyphOffsets[16] + 42];
					charAttr = glyphTable[glyphOffsets[17] + 42];
				} else
				{
					charCode = lineChars[lineIndex][byteIndex];
					charAttr = lineAttrs[lineIndex][byteIndex];
				}
				
				// если первый байт команды управления
				if ((charCode >= -86) && (charCode <= -65))
				{
					// lineY is the line top from which drawCommand positions sprites and bars.
					drawCommand(gfx, lineChars[lineIndex], lineAttrs[lineIndex], lineY[lineIndex]);
				}
				// Если терминатор
				else if (charCode == -1) {}
				else
				{
					glyphY = lineY[lineIndex] + glyphBaseline[charCode & 0xf];
					glyphStartX = cursorX;
					glyphWidth = glyphWidths[charCode & 0xf][charAttr + 1] - glyphWidths[charCode & 0xf][charAttr];
					
					// Фон под символом, если включена подсветка
					if (underlineStart >= 0)
					{
						// Ширина рисуется уменьшенной
						GameCanvas.fillBar(gfx, glyphStartX, lineY[lineIndex] - 1, glyphWidth - 1, 12);
					}
					
					// Same remap as flag 1 in finishLine.
					if (altGlyphMode)
					{
						if (charCode == 41)
						{
							charCode++;
						} else
						{
							charCode += 64;
						}
					}
					
					int fontImage = 13 + (charCode >> 4); // Номер изображения шрифта
					
					screen.drawGlyph(gfx, fontImage, glyphWidths[charCode & 0xf][charAttr], glyphCropY[charCode & 0xf], glyphWidth, glyphHeights[charCode & 0xf], glyphStartX, glyphY, 20);

					cursorX += glyphWidth - 1;
				}
				
				byteIndex++;
			}
			
			// Закреплённые части рисуются "разово"
			if (pinnedLine)
			{
				break;
			}
			
			lineIndex++;
		}
		
		if (!pinnedLine)
		{
			// The pinned slot is kept for later frames; ordinary slots must be laid out again
			// before the next call.
			lineCount = 0;
		}
	}
	
	/**
	 * Breaks a text segment of the second page into lines.
	 * Makes alignment and word wrapping, handles
	 * control codes and substitutions.
	 * @param segment index of the text segment
	 * @param alignment alignment flags
	 */
	
	final void breakSegments(int offset, int offset2, int height, int x, int dir, int segment, int alignment)
	{
		// Breaks the given segment of page 1 into lines at most 176 pixels wide. segmentHeights
		// and textHeight hold line heights. The last statement moves the text block
		// down by 30, and, when alignment bit 4 is set and the text is shorter than 254, centres
		// it vertically. Example: 120 pixels of text gives 30 + 67 = 97.
		lastBreak = 0;		// Поиск переносов строк
		segmentCount = 0;		// Счетчик строк
		// Wrapping always reads page 1.
		pageSelector = 1;		// Номер страницы
		segmentStart[0] = pageOffsets[pageSelector][segment];
		runningWidth = 0;		// Текущая длина строки
		int section = 0;		// Номер раздела сегмента 53
		int segmentHeight = 12;		// Высота строки по умолчанию
		textHeight = 0;			// Сумма высот строк
		
		if (segment == 53)
		{
			segmentStartIndex[0] = 0;
			breakHeights[0] = 0;
		}
		
		scanPos = pageOffsets[pageSelector][segment] & 0xffff;
		
		while (scanPos < (pageOffsets[pageSelector][segment + 1] & 0xffff))
		{
			// Начало раздела: своё выравнивание
			if (segment == 53 && scanPos == breakIndices[section])
			{
				// Entering section s switches to alignFlags[s], which then sets the padding of
				// each line closed within that section.
				alignment = alignFlags[section];
			}
			
			/*******************************************************************/
			/* Переносы
			/******************************************************************/
			
			// Возможное место переноса
			if ((pageChars[pageSelector][scanPos] == 5 && pageAttrs[pageSelector][scanPos] == 12
				&& (pageAttrs[pageSelector][scanPos + 1] < 90 || pageAttrs[pageSelector][scanPos + 1] >= 112))
				|| pageChars[pageSelector][scanPos] == -1)
			{
				// Запоминается последнее возможное место переноса
				lastBreak = scanPos + 1;
				// A break may follow glyph code 5 with column 12 unless the next column lies from
				// 90 to 111, and it may follow a terminator. breakWidth is kept for that line's
				// padding.
				breakWidth = runningWidth;
			}
			
			// Управляющий код
			if ((pageChars[pageSelector][scanPos] >= -86) && (pageChars[pageSelector][scanPos] <= -65))
			{
				// Число байтов параметров
				byte skipLen = pageAttrs[pageSelector][scanPos];
				/* ***************************************************************
				/* ****************** Спрайты ************** */
				/* ***************************************************************/
				if ((pageChars[pageSelector][scanPos] >= -71) && (pageChars[pageSelector][scanPos] <= -68))
				{
					// The sprite takes the one-pixel overlap like a glyph.
					runningWidth--;
					
					// Взяли ширину изображения
					int spriteWidth = ((((pageChars[pageSelector][scanPos + 1] & 0xFF) << 8) | (pageAttrs[pageSelector][scanPos + 1] & 0xFF)));
					// и высоту
					int spriteHeight = ((((pageChars[pageSelector][scanPos + 2] & 0xFF) << 8) | (pageAttrs[pageSelector][scanPos + 2] & 0xFF)));
					
					// Размеры не заданы: берём из данных спрайта
					if (spriteWidth == 0)
					{
						int spriteNum = pageChars[pageSelector][scanPos] == -69 ? 342 : (((pageChars[pageSelector][scanPos + 3] & 0xFF) << 8) | (pageAttrs[pageSelector][scanPos + 3] & 0xFF));
						
						int[] spriteInfo = screen.getSpriteInfo(spriteNum);
						spriteWidth = spriteInfo[0];
						spriteHeight = spriteInfo[GameCanvas.heightIndex];
					}
					
					// А теперь это уже расчёт ширины строки
					runningWidth += spriteWidth;
					
					// и расчёт высоты строки увеличить
					if (spriteHeight + 2 > segmentHeight)
					{
						// A taller sprite raises the line height to sprite height + 2, and with
						// valign v the line's content moves down by (height - 12) * v / 2. A
						// 20-pixel sprite gives height 22 and, with v 1, a shift of 5.
						segmentHeight = spriteHeight + 2;
						segmentOffsetY[segmentCount] = (byte) (((segmentHeight - 12) * ((pageChars[pageSelector][scanPos + 4] & 0xFF) << 8 | (pageAttrs[pageSelector][scanPos + 4] & 0xFF))) / 2);
					}
					
					if (pageChars[pageSelector][scanPos] == -71)
					{
						// Code -71 also plays the sound numbered by its third parameter each time
						// the segment is wrapped.
						screen.playSound((pageChars[pageSelector][scanPos + 3] & 0xFF) << 8 | (pageAttrs[pageSelector][scanPos + 3] & 0xFF), null, 0, 0);
					}
				}
				
				// Пропуск параметров
				scanPos += skipLen;
				// После спрайта: перенос, если строка переполнена
				if (pageChars[pageSelector][scanPos - skipLen] >= -71 && pageChars[pageSelector][scanPos - skipLen] <= -68)
				{
					// An overflowing sprite sends the line to the next one from the last
					// candidate; a sprite that fits becomes a candidate right after itself.
					if (runningWidth > 176)
					{
						segmentHeights[segmentCount] = (short) segmentHeight;
						
						textHeight += segmentHeight;
						if (segment == 53)
						{
							breakHeights[section] += segmentHeight;
						}

						segmentHeight = 12; // Сброс высоты в минимум
						segmentCount++;
						segmentStart[segmentCount] = (short) lastBreak;
						// Padding is 2 plus the alignment share of the unused width. With
						// breakWidth 100, alignment 1 gives 2 + 76 / 2 = 40 and alignment 2 gives
						// 78.
						segmentPadding[segmentCount - 1] = (short) (2 + ((176 - breakWidth) * (alignment & 3)) / 2);
						// Scanning restarts at lastBreak after the loop's increment, so text past
						// the break is measured again on the new line.
						scanPos = lastBreak - 1;
						runningWidth = 0;
						
					} else
					{
						lastBreak = scanPos + 1;
						breakWidth = runningWidth;
					}
				}
			} else
			{
				/* ****************** Подстановки */
				if (pageChars[pageSelector][scanPos] == -16)
				{
					// A substitution position keeps the value kind in its attribute, and its width
					// is that of the current value measured through drawText.
					runningWidth--;
					
					switch (pageAttrs[pageSelector][scanPos])
					{
						case 20:
						case 21:
							break;
							
						case 22:
							// Вставка кода игры
							runningWidth += drawText(canvas.game.phase == 6 ? canvas.game.slots[canvas.game.slotIndex * 3 + 2] : (canvas.menuLabels[1][canvas.game.selectedIndex] + (canvas.game.phase == 4 ? "57+" : "57 ") + canvas.game.getCode() + ""), null);
							break;
							
						case 23:
							// Вставка количества жизней
							runningWidth += drawText(canvas.game.lives + "", null);
							break;
							
						case 24:
							runningWidth += drawText(canvas.game.level + "", null);
							break;
							
						case 25:
							runningWidth += drawText(canvas.game.moves + "", null);
							break;
							
						case 26:
							runningWidth += drawText(canvas.keyBuffer[canvas.game.selectedIndex] + "", null);
							break;
							
						case 28:
							runningWidth += drawText(hostNames[0], null);
							break;
							
						case 29:
							runningWidth += drawText(canvas.menuLabels[0][canvas.game.selectedIndex], null);
							break;
							
						case 30:
							runningWidth += drawText(canvas.menuLabels[2][canvas.game.selectedIndex], null);
							break;
							
						// An empty value measures 1, which cancels the decrement above.
						default:
							runningWidth += drawText("", null);
						break;
					}

				} else if (pageChars[pageSelector][scanPos] != -1)
				{
					runningWidth--;
					
					runningWidth += glyphWidths[pageChars[pageSelector][scanPos] & 0xf][pageAttrs[pageSelector][scanPos] + 1] - glyphWidths[pageChars[pageSelector][scanPos] & 0xf][pageAttrs[pageSelector][scanPos]];
				}
			}
			
			/* ****************** Переносы */
			// Строка переполнена и есть место переноса, или конец текста
			if ((runningWidth > 176) && (lastBreak > (segmentStart[segmentCount] & 0xffff)) || (pageChars[pageSelector][scanPos] == -1))
			{
				// Closes the line when it is too wide and a candidate lies past its start, or at a
				// terminator. A word with no candidate keeps growing past 176 until one appears.
				segmentHeights[segmentCount] = (short) segmentHeight;
				
				textHeight += segmentHeight;
				if (segment == 53)
				{
					breakHeights[section] += segmentHeight;
				}
				
				segmentHeight = 12;
				segmentCount++;
				segmentStart[segmentCount] = (short) lastBreak;
				segmentPadding[segmentCount - 1] = (short) (2 + ((176 - breakWidth) * (alignment & 3)) / 2);
				scanPos = lastBreak - 1;
				runningWidth = 0;
			}
			
			/* ****************** Место переноса после символа */
			if (pageChars[pageSelector][scanPos] == 6 && (pageAttrs[pageSelector][scanPos] == 12 || pageAttrs[pageSelector][scanPos] == 13))
			{
				// Glyph code 6 with column 12 or 13 allows a break right after itself, its own
				// width included.
				lastBreak = scanPos + 1;
				breakWidth = runningWidth;
			}
			
			// Конец раздела
			if (segment == 53 && (scanPos + 1 == breakIndices[section + 1]))
			{
				// The end of a section always closes the current line, so each section starts on a
				// new line; segmentStartIndex then records that line for drawSegments.
				lastBreak = scanPos + 1;
				breakWidth = runningWidth;
				
				// Повторяется код выше
				segmentHeights[segmentCount] = (short) segmentHeight;
				
				textHeight += segmentHeight;
				if (segment == 53)
				{
					breakHeights[section] += segmentHeight;
				}
				
				segmentHeight = 12;
				segmentCount++;
				segmentStart[segmentCount] = (short) lastBreak;
				segmentPadding[segmentCount - 1] = (short) (2 + ((176 - breakWidth) * (alignment & 3)) / 2);
				scanPos = lastBreak - 1;
				runningWidth = 0;
				
				section++;
				segmentStartIndex[section] = segmentCount;
				breakHeights[section] = 0;
			}
			
			scanPos++;
		}
		
		// последняя точка
		if (runningWidth > 0)
		{
			// Text without a closing terminator leaves a partial line. It is closed here with
			// padding from its full width and ends at the segment's end.
			segmentHeights[segmentCount] = (short) segmentHeight;
			
			textHeight += segmentHeight;
			
			segmentCount++;
			
			segmentPadding[segmentCount - 1] = (short) (2 + ((176 - runningWidth) * (alignment & 3)) / 2);
			segmentStart[segmentCount] = pageOffsets[pageSelector][segment + 1];
		}
		
		// Вертикальное центрирование по флагу 4
		textTop = 30 + (((alignment & 4) != 0) && textHeight < 254 ? (254 - textHeight) / 2 : 0);
	}
	
	/**
	 * Segments breaking algorithm, breaks down raw byte array into segments.
	 * @param semi_raw_data byte array to be broken down
	 * @param area_width maximum pixel length of a segment
	 */
	
	final void breakBytes(byte[] semi_raw_data, int area_width)
	{
		// Wraps a flat byte array to area_width like breakSegments, but without alignment,
		// sections or sounds. Control codes carry a count byte and count two-byte parameters,
		// other bytes go through glyphTable, and sprites raise the line height to their height +
		// 2. Results go to lineBreakCount, breakStarts, breakLineHeights and totalHeight.
		int segmentHeight = 12;
		
		lastBreak = 0;
		lineBreakCount = 0;
		breakStarts[lineBreakCount] = 0;
		
		// Null or empty input still yields one 12-pixel line spanning no bytes.
		if (semi_raw_data == null || semi_raw_data.length == 0)
		{
			breakStarts[1] = 0;
			lineBreakCount = 1;
			totalHeight = 12;
			
		} else
		{
			runningWidth = 0;		// Текущая длина строки
			totalHeight = 0;			// Сумма высот строк
			
			scanPos = 0;
			while (scanPos < semi_raw_data.length)
			{
				// Управляющий код
				if ((semi_raw_data[scanPos] >= -86) && (semi_raw_data[scanPos] <= -65))
				{
					// Число пар байтов параметров
					byte skipLen = semi_raw_data[++scanPos];
				
					/* *******************************************************************
					/* ****************** Спрайты ************** */
					/* ******************************************************************/
					if ((semi_raw_data[scanPos - 1] >= -71) && (semi_raw_data[scanPos - 1] <= -68))
					{
						// A sprite is a break candidate before its code. A line that is already
						// too wide breaks ahead of the sprite, and the sprite starts the new line.
						lastBreak = scanPos - 1;
						breakWidth = runningWidth;
						
						if (runningWidth > area_width && lastBreak > (breakStarts[lineBreakCount] & 0xffff))
						{
							breakLineHeights[lineBreakCount] = (short) segmentHeight;
							
							totalHeight += segmentHeight;
							segmentHeight = 12;
							lineBreakCount++;
							breakStarts[lineBreakCount] = (short) lastBreak;
							
							runningWidth = 0;
						} else
						{
							runningWidth--;
						}
						
						// Взяли ширину изображения
						int spriteWidth = (((semi_raw_data[scanPos + 1] & 0xFF) << 8) | (semi_raw_data[scanPos + 2] & 0xFF));
						// и высоту
						int spriteHeight = (((semi_raw_data[scanPos + 3] & 0xFF) << 8) | (semi_raw_data[scanPos + 4] & 0xFF));
						
						if (spriteWidth == 0)
						{
							int spriteNum = semi_raw_data[scanPos - 1] == -69 ? 342 : (((semi_raw_data[scanPos + 5] & 0xFF) << 8) | (semi_raw_data[scanPos + 6] & 0xFF));
							
							int[] spriteInfo = screen.getSpriteInfo(spriteNum);
							spriteWidth = spriteInfo[0];
							spriteHeight = spriteInfo[GameCanvas.heightIndex];
						}
						
						// А теперь это уже расчёт ширины строки
						runningWidth += spriteWidth;
						
						// и расчёт высоты строки увеличить
						if (spriteHeight + 2 > segmentHeight)
						{
							segmentHeight = spriteHeight + 2;
						}
					}
					
					// Пропуск параметров
					scanPos += (skipLen << 1);
				/* ******************************************************************/
				} else
				{
					byte charCode = glyphTable[glyphOffsets[16] + (semi_raw_data[scanPos] & 0xFF)];
					byte charAttr = glyphTable[glyphOffsets[17] + (semi_raw_data[scanPos] & 0xFF)];

					/* ****************** Переносы */
					if ((charCode == 5 && charAttr == 12) || charCode == -1)
					{
						// Запоминается последнее возможное место переноса
						lastBreak = scanPos + 1;
						breakWidth = runningWidth;
					}
					
					if (charCode != -1)
					{
						runningWidth--;
						
						runningWidth += glyphWidths[charCode & 0xf][charAttr + 1] - glyphWidths[charCode & 0xf][charAttr];
					}
					
					// Перенос строки, если следующее слово не помещается
					if ((runningWidth > area_width) && (lastBreak > (breakStarts[lineBreakCount] & 0xffff)) || (charCode == -1))
					{
						breakLineHeights[lineBreakCount] = (short) segmentHeight;
						
						totalHeight += segmentHeight;
						segmentHeight = 12;
						lineBreakCount++;

						breakStarts[lineBreakCount] = (short) lastBreak;
						
						// Scanning resumes at lastBreak, so the carried word is measured on the
						// new line.
						scanPos = lastBreak - 1;
						runningWidth = 0;
					}
					
					
					// Место переноса после символа
					if (charCode == 6 && (charAttr == 12 || charAttr == 13))
					{
						lastBreak = scanPos + 1;
						breakWidth = runningWidth;
					}
					
				}
				
				scanPos++;
			}
			
			// последняя строка
			if (runningWidth > 0)
			{
				breakLineHeights[lineBreakCount] = (short) segmentHeight;
				
				totalHeight += segmentHeight;
				lineBreakCount++;
				
				// The final line ends at the end of the array.
				breakStarts[lineBreakCount] = (short) semi_raw_data.length;
			}
		}
	}
	
	/**
	 * Draws the lines prepared by breakSegments.
	 * @param gfx graphics
	 * @param phase section to draw, or negative for all lines
	 */
	
	final void drawSegments(Graphics gfx, int phase)
	{
		// Draws the lines from breakSegments top to bottom, starting at textTop plus
		// screen.scrollY plus screen.scrollExtra. scrollExtra rises by each line's height whether
		// the line is drawn or skipped, and it is not reset here, so its value on entry shifts the
		// whole block. Any exception stops the pass, leaving the remaining lines undrawn.
		try
		{
			lineIndex = 0;
			while (lineIndex < segmentCount)
			{
				// A non-negative phase limits drawing to lines from segmentStartIndex[phase] up to
				// segmentStartIndex[phase + 1], as recorded for segment 53.
				if (phase >= 0)
				{
					// Строка раньше выбранного раздела
					if (segmentStartIndex[phase] > lineIndex)
					{
						lineIndex++;
						continue;
					}
					
					// Выбранный раздел закончился
					if (segmentStartIndex[phase + 1] <= lineIndex)
					{
						return;
					}
				}
				
				// A line whose bottom is at or above y 0 is skipped, but its height still counts
				// toward scrollExtra.
				if (textTop + screen.scrollY + screen.scrollExtra <= -segmentHeights[lineIndex])
				{
					screen.scrollExtra += segmentHeights[lineIndex];
				} else
				{
					// No line is drawn once its top reaches y 320.
					if (textTop + screen.scrollY + screen.scrollExtra >= 320)
					{
						break;
					}
					
					cursorX = segmentPadding[lineIndex];
					
					// Segment starts are stored as shorts and read unsigned.
					byteIndex = segmentStart[lineIndex] & 0xFFFF;
					while (byteIndex < (segmentStart[lineIndex + 1] & 0xFFFF))
					{
						if (pageChars[pageSelector][byteIndex] != -1)
						{
							// The vertical position of a line includes its tall-sprite shift from
							// segmentOffsetY.
							glyphY = textTop + screen.scrollY + screen.scrollExtra + segmentOffsetY[lineIndex];
							glyphStartX = cursorX;
							
							// Если первый байт команды управления
							if ((pageChars[pageSelector][byteIndex] >= -86) && (pageChars[pageSelector][byteIndex] <= -65))
							{
								// glyphY here includes segmentOffsetY but no glyph baseline, so
								// sprites align to the shifted line top.
								drawCommand(gfx, pageChars[pageSelector], pageAttrs[pageSelector], glyphY);
							}
							else
							{
								glyphY += glyphBaseline[pageChars[pageSelector][byteIndex] & 0xf];
								
								/* *****************************************************
								/* Подстановки
								/***************************************************** */
								if (pageChars[pageSelector][byteIndex] == -16)
								{
									// drawText draws substituted values at cursorX and advances
									// it.
									switch (pageAttrs[pageSelector][byteIndex])
									{
										case 20:
										case 21:
											break;
											
										case 22:
											// Вставка кода игры
											runningWidth += drawText(canvas.game.phase == 6 ? canvas.game.slots[(canvas.game.slotIndex * 3) +2] : canvas.menuLabels[1][canvas.game.selectedIndex] + ((canvas.game.phase == 4 ? "57+" : "57 ")) + canvas.game.getCode() + "", gfx);
											break;
											
										case 23:
											// Вставка количества жизней
											runningWidth += drawText(canvas.game.lives + "", gfx);
											break;
											
										case 24:
											runningWidth += drawText(canvas.game.level + "", gfx);
											break;
											
										case 25:
											runningWidth += drawText(canvas.game.moves + "", gfx);
											break;
											
										case 26:
											runningWidth += drawText(canvas.keyBuffer[canvas.game.selectedIndex] + "", gfx);
											break;
											
										case 28:
											runningWidth += drawText(hostNames[0], gfx);
										break;
											
										case 29:
											runningWidth += drawText(canvas.menuLabels[0][canvas.game.selectedIndex], gfx);
											break;
											
										case 30:
											runningWidth += drawText(canvas.menuLabels[2][canvas.game.selectedIndex], gfx);
											break;
											
										default:
											drawText("", gfx);
										break;
									}
	
									// Steps back one pixel so that the next glyph overlaps the
									// substituted text.
									cursorX--;
								} 
								
								else
								{
									glyphWidth = glyphWidths[pageChars[pageSelector][byteIndex] & 0xf][pageAttrs[pageSelector][byteIndex] + 1] - glyphWidths[pageChars[pageSelector][byteIndex] & 0xf][pageAttrs[pageSelector][byteIndex]];
									
									// Фон под символом, если включена подсветка
									if (underlineStart >= 0)
									{
										// The bar's top subtracts the baseline again, so it starts
										// one pixel above the line top.
										GameCanvas.fillBar(gfx, glyphStartX, glyphY - glyphBaseline[pageChars[pageSelector][byteIndex] & 0xf] - 1, glyphWidth - 1, 12);
									}
									
									// Символ с учётом альтернативного режима шрифта
									byte charCode = pageChars[pageSelector][byteIndex];
									if (altGlyphMode)
									{
										if (charCode == 41)
										{
											charCode++;
										} else
										{
											charCode += 64;
										}
									}
									
									canvas.game.drawGlyph(gfx, 13 + (charCode >> 4), glyphWidths[charCode & 0xf][pageAttrs[pageSelector][byteIndex]], glyphCropY[charCode & 0xf], glyphWidth, glyphHeights[charCode & 0xf], glyphStartX, glyphY, 20);
									
									cursorX += glyphWidth - 1;
								}
							}
						}
						
						byteIndex++;
					}
					
					screen.scrollExtra += segmentHeights[lineIndex];
				}
				
				lineIndex++;
			}
		}
		
		catch (Exception e)
		{
		}
		
	}
	
	/**
	 * Recalculates text positions in chat
	 * @param messagesOffset index of the first message to rebuild
	 */
	
	final void rebuildChat(int offset, int textOffset, int count, int dictionary, int messagesOffset)
	{
		// Номер первого сообщения
		int messageIndex;
		
		// Wraps screen.chatBytes, split into messages by screen.lineBreaks, into 176-pixel lines
		// starting at message messagesOffset. It then sets the chat height, the gap below it and,
		// while scrollInit is set, the scroll range.
		new StringBuffer().append("Chat rebuild from ").append(messagesOffset).append(" at ").append(2).append(",").append(30).append(" ").append(176).append(",").append(254).toString();
		
		try
		{
			screen.chatBuilt = false;
			
			// Nothing is rebuilt when the start lies at or past the message count.
			if (messagesOffset >= screen.breakCount)
			{
				return;
			}
			
			lastBreak = 0;
			
			// Only a rebuild from message 0 clears earlier lines. For a later start, new lines
			// follow the existing chatLineCount, which must then count only the lines of earlier
			// messages.
			if (messagesOffset == 0)
			{
				chatLineCount = 0;
				chatLineStarts[chatLineCount] = 0;
				chatLineIndex[messagesOffset] = (short) chatLineCount;
			}
			
			runningWidth = 0;		// текущая ширина = 0
			
			// messagesOffset now names the next message, whose start is watched for below.
			messageIndex = messagesOffset++;
			
			scanPos = screen.lineBreaks[messageIndex];
			
			// screen.lineBreaks[breakCount] is the end of the last message.
			while (scanPos < screen.lineBreaks[screen.breakCount])
			{
				// Начало следующего сообщения
				if (scanPos == screen.lineBreaks[messagesOffset])
				{
					// Each new message starts a new line, but an empty current line is not closed
					// a second time.
					if (runningWidth > 0)
					{
						chatLineCount++;
						lastBreak = scanPos;
						chatLineStarts[chatLineCount] = (short) lastBreak;
						// chatLineBreaks stores the owning message as a byte.
						chatLineBreaks[chatLineCount - 1] = (byte) (messagesOffset - 1);
						runningWidth = 0;
					}

					chatLineIndex[messagesOffset] = (short) chatLineCount;
					
					messagesOffset++;
				}
				
				// если первый байт команды управления
				if ((screen.chatBytes[scanPos] >= -86) && (screen.chatBytes[scanPos] <= -65))
				{
					// Число пар байтов параметров
					byte skipLen = screen.chatBytes[++scanPos];
	
					/* *****************************************************************
					/* ****************** Спрайты ************** */
					/* *****************************************************************/
					if ((screen.chatBytes[scanPos - 1] >= -71) && (screen.chatBytes[scanPos - 1] <= -68))
					{
						runningWidth--;
						
						// Взяли ширину изображения
						int spriteWidth = (((screen.chatBytes[scanPos + 1] & 0xFF) << 8) | (screen.chatBytes[scanPos + 2] & 0xFF));
						
						// А теперь это уже расчёт ширины строки
						runningWidth += spriteWidth > 0 ? spriteWidth : screen.getSpriteInfo(screen.chatBytes[scanPos - 1] == -69 ? 342 : ((screen.chatBytes[scanPos + 5] & 0xFF) << 8) | (screen.chatBytes[scanPos + 6] & 0xFF))[0];
					}
					
					// Code -71 plays the sound named by its third parameter on every rebuild,
					// whatever the sprite's width.
					if (screen.chatBytes[scanPos - 1] == -71)
					{
						screen.playSound(((screen.chatBytes[scanPos + 5] & 0xFF) << 8) | (screen.chatBytes[scanPos + 6] & 0xFF), null, 0, 0);
					}
					
					// Пропуск параметров
					scanPos += (skipLen << 1);
					
					// После спрайта: перенос, если строка переполнена
					if (screen.chatBytes[scanPos - (skipLen << 1) - 1] >= -71 && screen.chatBytes[scanPos - (skipLen << 1) - 1] <= -68)
					{
						if (runningWidth > 176)
						{
							chatLineCount++;
							
							// With no break point in the line, the break falls just after the
							// sprite, so the text always advances.
							if (lastBreak <= chatLineStarts[chatLineCount - 1])
							{
								lastBreak = scanPos + 1;
							}
							chatLineStarts[chatLineCount] = (short) lastBreak;
							chatLineBreaks[chatLineCount - 1] = (byte) (messagesOffset - 1);
							
							scanPos = lastBreak - 1;
							runningWidth = 0;
						} else
						{
							lastBreak = scanPos + 1;
							breakWidth = runningWidth;
						}
					}
				} else
				{
					byte charCode = glyphTable[glyphOffsets[16] + (screen.chatBytes[scanPos] & 0xFF)];
					byte charAttr = glyphTable[glyphOffsets[17] + (screen.chatBytes[scanPos] & 0xFF)];

					/* ****************** Переносы */
					
					if ((charCode == 5 && charAttr == 12) || charCode == -1)
					{
						lastBreak = scanPos + 1;
						breakWidth = runningWidth;
					}
					

					if (charCode != -1)
					{
						runningWidth--;
						runningWidth += glyphWidths[charCode & 0xf][charAttr + 1] - glyphWidths[charCode & 0xf][charAttr];
					}
					
					// Unlike breakSegments, chat always breaks on overflow. With no candidate
					// since the line start, the break falls before the current character, which is
					// then measured again on the new line.
					if ((runningWidth > 176) || (charCode == -1))
					{
						chatLineCount++;
									
						// Нет места переноса в строке: переносим по текущему символу
						if (charCode != -1 && lastBreak <= chatLineStarts[chatLineCount - 1])
						{
							lastBreak = scanPos;
						}
						chatLineStarts[chatLineCount] = (short) lastBreak;
						chatLineBreaks[chatLineCount - 1] = (byte) (messagesOffset - 1);

						scanPos = lastBreak - 1;
						runningWidth = 0;
					}
					
					// Место переноса после символа
					if (charCode == 6 && (charAttr == 12 || charAttr == 13))
					{
						lastBreak = scanPos + 1;
						breakWidth = runningWidth;
					}
				}
				
				scanPos++;
			}
			
			// Text without a final terminator leaves an open line, which is closed at the end of
			// the last message.
			if (runningWidth > 0)
			{
				chatLineCount++;
				
				chatLineStarts[chatLineCount] = screen.lineBreaks[screen.breakCount];
				chatLineBreaks[chatLineCount - 1] = (byte) (messagesOffset - 1);
				chatLineIndex[messagesOffset] = (short) chatLineCount;
			}
			
			// Высота чата: строки по 12 и по 8 на каждое сообщение
			screen.chatHeight = chatLineCount * 12 + 8 * screen.breakCount;
			// Gap left below the chat in a 254-pixel view: with topPad 20 and height 100 it is
			// 134, and content of 234 or more gives 0.
			centerOffset = Math.max(254 - screen.topPad - screen.chatHeight, 0);
	
			if (screen.scrollInit)
			{
				// Content taller than the view starts scrolled to its end. With topPad 20 and
				// height 300, scrollY is -66 and scrollMax is 66.
				screen.scrollY = Math.min(254 - screen.topPad - screen.chatHeight, 0);
				screen.scrollMax = -screen.scrollY;
				
				// Scroll modes 2 and 10 set the scroll only once; in other modes every rebuild
				// resets it.
				if (screen.scrollMode == 2 || screen.scrollMode == 10)
				{
					screen.scrollInit = false;
				}
			}
			
			// Reached only when wrapping finished without an exception.
			screen.chatDirty = 0;
		}

		catch (Exception e)
		{
			// On an exception the chat tables stay as far as wrapping got, and chatDirty keeps its
			// value.
			new StringBuffer().append("off = ").append(messagesOffset)
				.append(", bi_i = ").append(scanPos)
				.append(", chat_lines_count = ").append(chatLineCount)
				.append(" symb = ")
				.append(screen.chatBytes[scanPos] & 0xFF)
				.append(" mes_id = ").append(screen.messageIds[messagesOffset]).toString();
		}
	}
	
}
