package com.obvador.tianyuan.object;

/**
 * 汉字转拼音首字母（GB2312一级汉字按拼音排序，按区位码区间查首字母），其它字符原样保留
 */
public class CharacterParser {
	private static CharacterParser instance;

	// Area-position codes where each initial letter starts; the last entry ends level-1 hanzi.
	private static final int[] AREA_CODES = { 1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787,
			3106, 3212, 3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590 };
	private static final char[] LETTERS = "abcdefghjklmnopqrstwxyz".toCharArray();

	private CharacterParser() {
	}

	public static CharacterParser getInstance() {
		if (instance == null)
			instance = new CharacterParser();
		return instance;
	}

	/** 每个汉字换成拼音首字母（小写） */
	public String getSelling(String chs) {
		StringBuilder sb = new StringBuilder(chs.length());
		for (int i = 0; i < chs.length(); i++) {
			sb.append(getFirstLetter(chs.charAt(i)));
		}
		return sb.toString();
	}

	private char getFirstLetter(char c) {
		if (c < 128)
			return c;
		try {
			byte[] b = String.valueOf(c).getBytes("GB2312");
			if (b.length == 2) {
				int code = ((b[0] & 0xff) - 0xa0) * 100 + (b[1] & 0xff) - 0xa0;
				for (int i = 0; i < LETTERS.length; i++) {
					if (code >= AREA_CODES[i] && code < AREA_CODES[i + 1])
						return LETTERS[i];
				}
			}
		} catch (Exception e) {
		}
		// Level-2 hanzi (ordered by radical) and other characters stay as they are.
		return c;
	}
}
