package com.calvodex.ads.fw.iamapps.util;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Countries as Active Directory keeps them: c (ISO 3166-1 alpha-2), co (the English name) and
 * countryCode (ISO 3166-1 numeric), here as C, CO and COUNTRY_CODE.
 */
public class CountryUtil {

    /** ISO 3166-1 alpha-2 code followed by the numeric code, for every assigned country. */
    private static final String ISO_CODES =
            "AD020AE784AF004AG028AI660AL008AM051AO024AQ010AR032AS016AT040AU036AW533AX248AZ031"
            + "BA070BB052BD050BE056BF854BG100BH048BI108BJ204BL652BM060BN096BO068BQ535BR076BS044"
            + "BT064BV074BW072BY112BZ084CA124CC166CD180CF140CG178CH756CI384CK184CL152CM120CN156"
            + "CO170CR188CU192CV132CW531CX162CY196CZ203DE276DJ262DK208DM212DO214DZ012EC218EE233"
            + "EG818EH732ER232ES724ET231FI246FJ242FK238FM583FO234FR250GA266GB826GD308GE268GF254"
            + "GG831GH288GI292GL304GM270GN324GP312GQ226GR300GS239GT320GU316GW624GY328HK344HM334"
            + "HN340HR191HT332HU348ID360IE372IL376IM833IN356IO086IQ368IR364IS352IT380JE832JM388"
            + "JO400JP392KE404KG417KH116KI296KM174KN659KP408KR410KW414KY136KZ398LA418LB422LC662"
            + "LI438LK144LR430LS426LT440LU442LV428LY434MA504MC492MD498ME499MF663MG450MH584MK807"
            + "ML466MM104MN496MO446MP580MQ474MR478MS500MT470MU480MV462MW454MX484MY458MZ508NA516"
            + "NC540NE562NF574NG566NI558NL528NO578NP524NR520NU570NZ554OM512PA591PE604PF258PG598"
            + "PH608PK586PL616PM666PN612PR630PS275PT620PW585PY600QA634RE638RO642RS688RU643RW646"
            + "SA682SB090SC690SD729SE752SG702SH654SI705SJ744SK703SL694SM674SN686SO706SR740SS728"
            + "ST678SV222SX534SY760SZ748TC796TD148TF260TG768TH764TJ762TK772TL626TM795TN788TO776"
            + "TR792TT780TV798TW158TZ834UA804UG800UM581US840UY858UZ860VA336VC670VE862VG092VI850"
            + "VN704VU548WF876WS882YE887YT175ZA710ZM894ZW716";

    /**
     * @param columnName "C" (alpha-2), "COUNTRY_CODE" (numeric) or "CO" (English name)
     * @return {C, CO, COUNTRY_CODE} of the country with that value, null when there is none
     */
    public static JSONObject getCountryDetails(String columnName, String value) {
        if (columnName == null || value == null) {
            return null;
        }
        String wanted = value.trim();
        for (int i = 0; i + 5 <= ISO_CODES.length(); i += 5) {
            String alpha2 = ISO_CODES.substring(i, i + 2);
            String numeric = ISO_CODES.substring(i + 2, i + 5);
            String name = new Locale("", alpha2).getDisplayCountry(Locale.ENGLISH);
            boolean match;
            if ("COUNTRY_CODE".equalsIgnoreCase(columnName)) {
                match = wanted.matches("\\d+") && Integer.parseInt(wanted) == Integer.parseInt(numeric);
            } else if ("C".equalsIgnoreCase(columnName)) {
                match = alpha2.equalsIgnoreCase(wanted);
            } else if ("CO".equalsIgnoreCase(columnName)) {
                match = name.equalsIgnoreCase(wanted);
            } else {
                return null;
            }
            if (match) {
                JSONObject country = new JSONObject();
                country.put("C", alpha2);
                country.put("CO", name);
                country.put("COUNTRY_CODE", String.valueOf(Integer.parseInt(numeric)));
                return country;
            }
        }
        return null;
    }

    /**
     * Where this server is, from the country of its default locale: {countryCode (alpha-2),
     * countryName}; empty when the locale names no country.
     */
    public static JSONObject getLocationDetails() {
        JSONObject location = new JSONObject();
        String country = Locale.getDefault().getCountry();
        if (country != null && !country.isEmpty()) {
            location.put("countryCode", country);
            location.put("countryName", new Locale("", country).getDisplayCountry(Locale.ENGLISH));
        }
        return location;
    }
}
