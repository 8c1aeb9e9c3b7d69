// Stand-in for Oracle's locale mapping (oracle.i18n.util.LocaleMapper, orai18n); not the vendor's code.
package oracle.i18n.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class LocaleMapper
{
	// Java language (or language_COUNTRY) to Oracle NLS language name
	private static final Map<String, String> c_oLanguages = new HashMap<String, String>();

	static
	{
		String[] aPairs = { "en", "AMERICAN", "en_GB", "ENGLISH", "en_AU", "ENGLISH", "en_IE", "ENGLISH",
			"de", "GERMAN", "de_AT", "AUSTRIAN", "fr", "FRENCH", "fr_CA", "CANADIAN FRENCH", "es", "SPANISH",
			"es_MX", "MEXICAN SPANISH", "it", "ITALIAN", "pt", "PORTUGUESE", "pt_BR", "BRAZILIAN PORTUGUESE",
			"nl", "DUTCH", "sv", "SWEDISH", "da", "DANISH", "no", "NORWEGIAN", "nb", "NORWEGIAN", "fi", "FINNISH",
			"is", "ICELANDIC", "ja", "JAPANESE", "ko", "KOREAN", "zh", "SIMPLIFIED CHINESE",
			"zh_TW", "TRADITIONAL CHINESE", "zh_HK", "TRADITIONAL CHINESE", "ru", "RUSSIAN", "pl", "POLISH",
			"cs", "CZECH", "sk", "SLOVAK", "hu", "HUNGARIAN", "ro", "ROMANIAN", "hr", "CROATIAN", "sl", "SLOVENIAN",
			"bg", "BULGARIAN", "uk", "UKRAINIAN", "el", "GREEK", "tr", "TURKISH", "ar", "ARABIC", "he", "HEBREW",
			"iw", "HEBREW", "th", "THAI", "vi", "VIETNAMESE", "id", "INDONESIAN", "in", "INDONESIAN",
			"ms", "MALAY", "hi", "HINDI", "ca", "CATALAN", "et", "ESTONIAN", "lv", "LATVIAN", "lt", "LITHUANIAN" };
		for (int i = 0; i < aPairs.length; i += 2)
		{
			c_oLanguages.put(aPairs[i], aPairs[i + 1]);
		}
	}

	private LocaleMapper()
	{
	}

	// the language of a locale Oracle has no name for is AMERICAN, Oracle's default NLS language
	public static String getOraLanguage(Locale in_oLocale)
	{
		String strLanguage = c_oLanguages.get(in_oLocale.getLanguage() + "_" + in_oLocale.getCountry());
		if (strLanguage == null)
		{
			strLanguage = c_oLanguages.getOrDefault(in_oLocale.getLanguage(), "AMERICAN");
		}
		return strLanguage;
	}
}
