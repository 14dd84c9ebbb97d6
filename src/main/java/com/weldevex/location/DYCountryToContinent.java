package com.weldevex.location;

import java.util.HashMap;

/**
 * Maps an ISO 3166-1 alpha-2 country code to the name of its continent.
 */
public class DYCountryToContinent {

    private static final String[][] CONTINENTS = {
            {"Africa", "DZ AO BJ BW BF BI CV CM CF TD KM CD CG CI DJ EG GQ ER SZ ET GA GM GH GN GW KE LS LR LY MG MW ML MR MU YT MA MZ NA NE NG RE RW SH ST SN SC SL SO ZA SS SD TZ TG TN UG EH ZM ZW"},
            {"Antarctica", "AQ BV GS HM TF"},
            {"Asia", "AF AM AZ BH BD BT IO BN KH CN CX CC CY GE HK IN ID IR IQ IL JP JO KZ KW KG LA LB MO MY MV MN MM NP KP OM PK PS PH QA SA SG KR LK SY TW TJ TH TL TR TM AE UZ VN YE"},
            {"Europe", "AX AL AD AT BY BE BA BG HR CZ DK EE FO FI FR DE GI GR GG HU IS IE IM IT JE XK LV LI LT LU MT MD MC ME NL MK NO PL PT RO RU SM RS SK SI ES SJ SE CH UA GB VA"},
            {"North America", "AI AG AW BS BB BZ BM BQ VG CA KY CR CU CW DM DO SV GL GD GP GT HT HN JM MQ MX MS NI PA PR BL KN LC MF PM VC SX TT TC US VI"},
            {"Oceania", "AS AU CK FJ PF GU KI MH FM NR NC NZ NU NF MP PW PG PN WS SB TK TO TV UM VU WF"},
            {"South America", "AR BO BR CL CO EC FK GF GY PY PE SR UY VE"}
    };

    private static final HashMap<String, String> sContinentByCountry = new HashMap<>();

    static {
        for (String[] continent : CONTINENTS) {
            for (String countryCode : continent[1].split(" ")) {
                sContinentByCountry.put(countryCode, continent[0]);
            }
        }
    }

    /**
     * Null when the code is null or unknown.
     */
    public String getContinentName(String countryCode) {
        return sContinentByCountry.get(countryCode);
    }
}
