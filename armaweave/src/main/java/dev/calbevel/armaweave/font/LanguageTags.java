/*
 * Maps a locale string such as "pt-BR" or "zh_Hant" to a language system tag, using its first
 * subtag and a table that is filled once when the class loads.
 */
package dev.calbevel.armaweave.font;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * BCP-47 code → OpenType language system tag. Only the primary language subtag is looked up,
 * except for Chinese, where Traditional script or the TW, MO and HK regions pick their own tag.
 */
public final class LanguageTags {

    private LanguageTags() {}

    private static final Map<String, String> TAGS = new HashMap<>();
    static {
        // Code and tag are separated by one space and pairs by commas; a space after a comma would
        // become part of the next code key.
        var all = "af AFK,am AMH,ar ARA,az AZE,ba BSH,be BEL,bg BGR,bn BEN,bo TIB,bs BOS,ca CAT," +
                "crh CRT,cs CSY,cv CHU,cy WEL,da DAN,de DEU,dz DZN,el ELL,en ENG,es ESP,et ETI," +
                "eu EUQ,fa FAR,fi FIN,fr FRA,ga IRI,gd GAE,gl GAL,gu GUJ,ha HAU,he IWR,hi HIN," +
                "hr HRV,hu HUN,hy HYE,id IND,ig IBO,is ISL,it ITA,ja JAN,ka KAT,kk KAZ,km KHM," +
                "kn KAN,ko KOR,ky KIR,lb LTZ,lo LAO,lt LTH,lv LVI,mk MKD,ml MLR,mn MNG,mr MAR," +
                "ms MLY,mt MTS,my BRM,nb NOR,ne NEP,nl NLD,nn NYN,no NOR,pa PAN,pl PLK,pt PTG," +
                "ro ROM,ru RUS,sah YAK,si SNH,sk SKY,sl SLV,sq SQI,sr SRB,sv SVE,sw SWK,ta TAM," +
                "te TEL,th THA,ti TGY,tk TKM,tl TGL,tr TRK,tt TAT,ug UYG,uk UKR,ur URD,uz UZB," +
                "vi VIT,yi JII,yo YBA,zh ZHS";
        for (var p : all.split(",")) TAGS.put(p.substring(0, p.indexOf(' ')), p.substring(p.indexOf(' ') + 1));
    }

    /** The language tag for a locale, or null when none is known. */
    public static String of(String lang) {
        if (lang == null) return null;
        // Lower-cased with the root locale and with underscores turned into hyphens, so "zh_TW"
        // and "ZH-tw" both become "zh-tw".
        var l = lang.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        var parts = l.split("-");
        // Subtags are checked in order, so "zh-Hant-HK" gives ZHT because hant comes first, while
        // "zh-HK" gives ZHH; other Chinese codes fall back to the zh entry.
        if (parts[0].equals("zh"))
            for (int i = 1; i < parts.length; i++) {
                if (parts[i].equals("hant") || parts[i].equals("tw") || parts[i].equals("mo")) return "ZHT";
                if (parts[i].equals("hk")) return "ZHH";
            }
        // An unknown primary subtag gives null.
        return TAGS.get(parts[0]);
    }
}
