/*
 * Builds a country-to-continent map once, when the class loads, from the space-separated lists in
 * COUNTRIES, and answers every lookup from that map.
 */
package com.dalrodex.services.location;

import java.util.HashMap;
import java.util.Locale;

/**
 * Continent codes (AF, AN, AS, EU, NA, OC, SA) of ISO 3166 country codes.
 */
public class Continents {

	/**
	 * Each row is {continent, countries}. A country must appear in one row only, because a later
	 * put would overwrite an earlier one. Country and continent codes are separate key spaces: the
	 * country SA maps to AS, while the continent SA holds BR.
	 */
	private static final String[][] COUNTRIES = {
			{ "AF", "AO BF BI BJ BW CD CF CG CI CM CV DJ DZ EG EH ER ET GA GH GM GN GQ GW KE KM LR LS LY"
					+ " MA MG ML MR MU MW MZ NA NE NG RE RW SC SD SH SL SN SO SS ST SZ TD TG TN TZ UG YT ZA ZM ZW" },
			{ "AN", "AQ BV GS HM TF" },
			{ "AS", "AE AF AM AZ BD BH BN BT CC CN CX CY GE HK ID IL IN IO IQ IR JO JP KG KH KP KR KW KZ"
					+ " LA LB LK MM MN MO MV MY NP OM PH PK PS QA SA SG SY TH TJ TL TM TR TW UZ VN YE" },
			{ "EU", "AD AL AT AX BA BE BG BY CH CZ DE DK EE ES FI FO FR GB GG GI GR HR HU IE IM IS IT JE"
					+ " LI LT LU LV MC MD ME MK MT NL NO PL PT RO RS RU SE SI SJ SK SM UA VA XK" },
			{ "NA", "AG AI AW BB BL BM BQ BS BZ CA CR CU CW DM DO GD GL GP GT HN HT JM KN KY LC MF MQ MS"
					+ " MX NI PA PM PR SV SX TC TT US VC VG VI" },
			{ "OC", "AS AU CK FJ FM GU KI MH MP NC NF NR NU NZ PF PG PN PW SB TK TO TV UM VU WF WS" },
			{ "SA", "AR BO BR CL CO EC FK GF GY PE PY SR UY VE" } };

	private static final HashMap<String, String> CONTINENT_BY_COUNTRY = new HashMap<String, String>();

	static {
		for (String[] continent : COUNTRIES) {
			// Splitting on a single space means the codes in each list must be separated by
			// exactly one space.
			for (String country : continent[1].split(" ")) {
				CONTINENT_BY_COUNTRY.put(country, continent[0]);
			}
		}
	}

	/**
	 * Returns the continent code of a two-letter country code, or null for an unknown or null
	 * code.
	 */
	public static String fromLocation(String countryCode) {
		if (countryCode == null) {
			return null;
		}
		// Uppercasing with Locale.US lets "br" find BR and give SA whatever the device locale is;
		// a Turkish locale, for example, would change how i is uppercased.
		return CONTINENT_BY_COUNTRY.get(countryCode.toUpperCase(Locale.US));
	}
}
