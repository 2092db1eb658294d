// Part of the backend replacement in stubs/ (see BackendServer): the flight booking methods.
package backend;

import static backend.Store.NO_SESSION;
import static backend.Store.fail;
import static backend.Store.reply;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Flight booking (data: stubs/data/flight.json): airport list, search, fare quote, fare rules,
 * special services (extra baggage), ticketing from the wallet, and the ticket's details and resend.
 *
 * Run-time state lives in store.data("flightState") (cleared by reset):
 * - "traces": TraceId → {uId, date (yyyy-MM-dd), cabin, adults, children, infants, expires (epoch
 *   ms), results: {ResultIndex → {flightId, cabin, quote (the FareQuote fare, once priced), pnr
 *   (once booked)}}}, one a search;
 * - "sold": "flightId|date|cabin" → seats sold (adults and children; infants sit on a lap);
 * - "bookings": PNR → the booked ticket (flight, date, cabin, passengers, amount, walletTxnId, ...).
 */
public class FlightMethods {
    /** How long a search session (TraceId) lasts. */
    static final long SESSION_MILLIS = 15 * 60 * 1000L;
    /** The exact text the app checks for (ignoring case) to close the booking screens. */
    static final String EXPIRED = "Your session (TraceId) is expired.";
    static final int MAX_SEATS = 9;
    static final String[] CABINS = {"", "All", "Economy", "PremiumEconomy", "Business", "PremiumBusiness", "First"};
    static final String[] PAX = {"", "Adult", "Child", "Infant"};

    public static void register(Map<String, Method> methods) {
        methods.put("AirportCities", FlightMethods::airportCities);
        methods.put("FlightSearch", FlightMethods::flightSearch);
        methods.put("FareQuote", FlightMethods::fareQuote);
        methods.put("FareRule", FlightMethods::fareRule);
        methods.put("SpecialServices", FlightMethods::specialServices);
        methods.put("FlightTicketing", FlightMethods::flightTicketing);
        methods.put("FlightTicketDetails", FlightMethods::flightTicketDetails);
        methods.put("ResendFlightTicketDetails", FlightMethods::resendFlightTicketDetails);
    }

    static JSONObject state(Store store, String part) throws JSONException {
        JSONObject state = store.data("flightState");
        if (!state.has(part)) state.put(part, new JSONObject());
        return state.getJSONObject(part);
    }

    static JSONObject airport(Store store, String code) throws JSONException {
        JSONArray list = store.data("flight").getJSONArray("airports");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("CityCode").equalsIgnoreCase(code)) return list.getJSONObject(i);
        }
        return null;
    }

    static JSONObject flight(Store store, String flightId) throws JSONException {
        JSONArray list = store.data("flight").getJSONArray("flights");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("FlightId").equals(flightId)) return list.getJSONObject(i);
        }
        return null;
    }

    static JSONArray segments(JSONObject flight) throws JSONException {
        return flight.getJSONArray("Segments");
    }

    static String origin(JSONObject flight) throws JSONException {
        return segments(flight).getJSONObject(0).getString("Origin");
    }

    static String destination(JSONObject flight) throws JSONException {
        JSONArray s = segments(flight);
        return s.getJSONObject(s.length() - 1).getString("Destination");
    }

    static TimeZone zone(Store store, String code) throws JSONException {
        return TimeZone.getTimeZone(airport(store, code).getString("TimeZone"));
    }

    /** Epoch ms when segment i of the flight leaves on the journey date (origin's local time). */
    static long departs(Store store, JSONObject flight, int i, String date) throws JSONException, ParseException {
        JSONObject s = segments(flight).getJSONObject(i);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        f.setTimeZone(zone(store, s.getString("Origin")));
        return f.parse(date + " " + s.getString("Depart")).getTime() + s.optInt("DayOffset") * 86400000L;
    }

    static long arrives(Store store, JSONObject flight, int i, String date) throws JSONException, ParseException {
        return departs(store, flight, i, date) + segments(flight).getJSONObject(i).getLong("DurationMinutes") * 60000L;
    }

    /** A time as the airport's local "yyyy-MM-ddTHH:mm:ss". */
    static String local(Store store, String code, long millis) throws JSONException {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(zone(store, code));
        return f.format(new Date(millis));
    }

    static boolean domestic(Store store, JSONObject flight) throws JSONException {
        return airport(store, origin(flight)).getString("CountryCode").equals("IN")
                && airport(store, destination(flight)).getString("CountryCode").equals("IN");
    }

    static String soldKey(JSONObject flight, String date, String cabin) throws JSONException {
        return flight.getString("FlightId") + "|" + date + "|" + cabin;
    }

    static int seatsLeft(Store store, JSONObject flight, String date, String cabin) throws JSONException {
        return flight.getJSONObject("Classes").getJSONObject(cabin).getInt("Seats")
                - state(store, "sold").optInt(soldKey(flight, date, cabin));
    }

    static double round(double v) {
        return Store.round(v);
    }

    /**
     * The fare of a cabin for the session's passengers: {Fare, FareBreakdown, AdultFare} in the
     * shapes FlightSearch and FareQuote send. changed adds the class's FareChangeOnQuote to the
     * adult base fare (the airline's live price, seen when the fare is quoted).
     */
    static JSONObject price(JSONObject flight, String cabin, int[] counts, boolean changed) throws JSONException {
        JSONObject cls = flight.getJSONObject("Classes").getJSONObject(cabin);
        JSONArray rows = new JSONArray();
        double base = 0, tax = 0, yq = 0, k3 = 0, other = 0, adultFare = 0;
        for (int type = 1; type <= 3; type++) {
            int n = counts[type];
            if (n == 0) continue;
            JSONObject f = cls.getJSONObject("Fares").getJSONObject(PAX[type]);
            double b = f.getDouble("BaseFare") + (type == 1 && changed ? cls.optDouble("FareChangeOnQuote", 0) : 0);
            double gst = round(b * 0.05), t = round(f.getDouble("YQTax") + gst + f.getDouble("OtherTaxes"));
            if (type == 1) adultFare = round(b + t);
            rows.put(reply("PassengerType", type, "PassengerCount", n, "Currency", "INR", "BaseFare", round(b * n),
                    "Tax", round(t * n), "YQTax", round(f.getDouble("YQTax") * n), "AdditionalTxnFeeOfrd", 0.0,
                    "AdditionalTxnFeePub", 0.0, "AirTransFee", 0.0));
            base += b * n;
            tax += t * n;
            yq += f.getDouble("YQTax") * n;
            k3 += gst * n;
            other += f.getDouble("OtherTaxes") * n;
        }
        JSONArray breakup = new JSONArray()
                .put(reply("key", "K3", "value", round(k3)))
                .put(reply("key", "YQTax", "value", round(yq)))
                .put(reply("key", "OtherTaxes", "value", round(other)))
                .put(reply("key", "TransactionFee", "value", 0.0));
        JSONObject fare = reply("Currency", "INR", "BaseFare", round(base), "Tax", round(tax),
                "PublishedFare", round(base + tax), "TaxBreakup", breakup);
        return reply("Fare", fare, "FareBreakdown", rows, "AdultFare", adultFare);
    }

    /** The segments of a flight on a date: short (search) or with airport details (quote). */
    static JSONArray segmentList(Store store, JSONObject flight, String date, boolean details) throws JSONException, ParseException {
        JSONArray out = new JSONArray(), segs = segments(flight);
        long first = departs(store, flight, 0, date);
        for (int i = 0; i < segs.length(); i++) {
            JSONObject s = segs.getJSONObject(i);
            JSONObject from = reply("AirportCode", s.getString("Origin")), to = reply("AirportCode", s.getString("Destination"));
            if (details) {
                for (Object[] end : new Object[][]{{from, s.getString("Origin"), s.getString("OriginTerminal")},
                        {to, s.getString("Destination"), s.getString("DestinationTerminal")}}) {
                    JSONObject a = airport(store, (String) end[1]), o = (JSONObject) end[0];
                    o.put("AirportName", a.getString("AirportName"));
                    o.put("CityName", a.getString("CityName"));
                    o.put("CityCode", a.getString("CityCode"));
                    o.put("CountryCode", a.getString("CountryCode"));
                    o.put("CountryName", a.getString("CountryName"));
                    o.put("Terminal", end[2]);
                }
            }
            long dep = departs(store, flight, i, date), arr = arrives(store, flight, i, date);
            JSONObject seg = reply("Origin", reply("Airport", from, "DepTime", local(store, s.getString("Origin"), dep)),
                    "Destination", reply("Airport", to, "ArrTime", local(store, s.getString("Destination"), arr)),
                    "Airline", reply("AirlineCode", flight.getString("AirlineCode"), "AirlineName", flight.getString("AirlineName"),
                            "FlightNumber", s.getString("FlightNumber")),
                    "Baggage", flight.getString("Baggage"), "CabinBaggage", flight.getString("CabinBaggage"),
                    "Duration", s.getInt("DurationMinutes"), "StopOver", false, "StopPoint", "");
            if (i == segs.length() - 1) seg.put("AccumulatedDuration", (int) ((arr - first) / 60000L));
            out.put(seg);
        }
        return out;
    }

    /** The live session of TraceId searched by this user, or null (unknown or timed out). */
    static JSONObject session(Store store, JSONObject u, JSONObject req) throws JSONException {
        JSONObject trace = state(store, "traces").optJSONObject(req.optString("TraceId"));
        if (trace == null || !trace.getString("uId").equals(u.getString("uId"))
                || trace.getLong("expires") <= System.currentTimeMillis()) {
            return null;
        }
        return trace;
    }

    static int[] counts(JSONObject trace) throws JSONException {
        return new int[]{0, trace.getInt("adults"), trace.getInt("children"), trace.getInt("infants")};
    }

    static Object airportCities(JSONObject req, Store store) throws JSONException {
        if (store.sessionUser(req) == null) return fail(NO_SESSION);
        JSONArray out = new JSONArray(), list = store.data("flight").getJSONArray("airports");
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            out.put(reply("CityCode", a.getString("CityCode"), "CityName", a.getString("CityName"),
                    "CountryCode", a.getString("CountryCode"), "CountryName", a.getString("CountryName")));
        }
        return reply("ResultStatus", 1, "AirportCities", out);
    }

    /**
     * Flights of the route on the date in the cabin class (All: every class a flight has) with
     * seats for the adults and children, not yet departed. Opens a session holding each result.
     */
    static Object flightSearch(JSONObject req, Store store) throws JSONException, ParseException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return fail(NO_SESSION);
        String from = req.optString("Origin"), to = req.optString("Destination");
        if (airport(store, from) == null) return fail("Please select a valid Origin City");
        if (airport(store, to) == null) return fail("Please select a valid Destination City");
        if (from.equalsIgnoreCase(to)) return fail("Origin and Destination should not be the same");
        Date day;
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            in.setLenient(false);
            day = in.parse(req.optString("DepartDate"));
        } catch (ParseException e) {
            return fail("Please select a valid Departure Date");
        }
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        if (day.before(today.getTime())) return fail("The Departure Date has already passed");
        int classType = req.optInt("ClassType", 0);
        if (classType < 1 || classType >= CABINS.length) return fail("Please select a valid Cabin Class");
        int adults = req.optInt("AdultCount", -1), children = req.optInt("ChildCount", -1), infants = req.optInt("InfantCount", -1);
        if (adults < 0 || children < 0 || infants < 0) return fail("Please select the number of travellers");
        if (adults < 1) return fail("At least one adult must travel, children can not travel alone");
        if (infants > adults) return fail("Each infant must travel with an adult, infants can not be more than adults");
        if (adults + children > MAX_SEATS) return fail("Maximum of " + MAX_SEATS + " travellers (adults and children) can be booked at a time");
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day);
        int[] counts = {0, adults, children, infants};

        String traceId = "FT" + store.nextId();
        JSONObject results = new JSONObject();
        JSONArray list = new JSONArray(), flights = store.data("flight").getJSONArray("flights");
        long now = System.currentTimeMillis();
        for (int i = 0; i < flights.length(); i++) {
            JSONObject f = flights.getJSONObject(i);
            if (!origin(f).equalsIgnoreCase(from) || !destination(f).equalsIgnoreCase(to) || departs(store, f, 0, date) <= now) continue;
            for (Iterator<String> it = f.getJSONObject("Classes").keys(); it.hasNext(); ) {
                String cabin = it.next();
                if (classType != 1 && !cabin.equals(CABINS[classType])) continue;
                if (seatsLeft(store, f, date, cabin) < adults + children) continue;
                String resultIndex = "OB" + (results.length() + 1);
                results.put(resultIndex, reply("flightId", f.getString("FlightId"), "cabin", cabin));
                JSONObject fare = price(f, cabin, counts, false);
                list.put(reply("ResultIndex", resultIndex, "AirlineCode", f.getString("AirlineCode"),
                        "IsLCC", f.getBoolean("IsLCC"), "IsRefundable", f.getBoolean("IsRefundable"),
                        "Segments", new JSONArray().put(segmentList(store, f, date, false)),
                        "Fare", fare.getJSONObject("Fare"), "FareBreakdown", fare.getJSONArray("FareBreakdown")));
            }
        }
        state(store, "traces").put(traceId, reply("uId", u.getString("uId"), "date", date, "adults", adults,
                "children", children, "infants", infants, "expires", now + SESSION_MILLIS, "results", results));
        return reply("ResultStatus", 1, "TraceId", traceId, "FlightList", new JSONArray().put(list), "ErrorMessage", "");
    }

    /**
     * The session's result of ResultIndex with its flight, {trace, result, flight}, or a failure
     * reply (with ErrorMessage): an unknown or timed-out session answers the expired text.
     */
    static JSONObject result(Store store, JSONObject u, JSONObject req) throws JSONException {
        JSONObject trace = session(store, u, req);
        if (trace == null) return fail(EXPIRED);
        JSONObject r = trace.getJSONObject("results").optJSONObject(req.optString("ResultIndex"));
        if (r == null) return fail("Sorry, the selected flight is not part of this search");
        return reply("trace", trace, "result", r, "flight", flight(store, r.getString("flightId")));
    }

    /** Prices the result again at the airline's current fare and keeps it for ticketing. */
    static Object fareQuote(JSONObject req, Store store) throws JSONException, ParseException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return fail(NO_SESSION);
        JSONObject found = result(store, u, req);
        if (found.has("ErrorMessage")) return found;
        JSONObject trace = found.getJSONObject("trace"), r = found.getJSONObject("result"), f = found.getJSONObject("flight");
        String date = trace.getString("date"), cabin = r.getString("cabin");
        int[] counts = counts(trace);
        if (departs(store, f, 0, date) <= System.currentTimeMillis()) return fail("This flight has already departed");
        if (seatsLeft(store, f, date, cabin) < counts[1] + counts[2]) return fail("Sorry, the seats on this flight are no longer available");
        JSONObject searched = price(f, cabin, counts, false), quoted = price(f, cabin, counts, true);
        r.put("quote", quoted);
        boolean changed = Math.abs(searched.getDouble("AdultFare") - quoted.getDouble("AdultFare")) > 0.001;
        JSONObject results = reply("ResultIndex", req.optString("ResultIndex"), "IsLCC", f.getBoolean("IsLCC"),
                "IsRefundable", f.getBoolean("IsRefundable"), "IsGSTMandatory", f.optBoolean("GSTMandatory"),
                "AirlineCode", f.getString("AirlineCode"), "Fare", quoted.getJSONObject("Fare"),
                "FareBreakdown", quoted.getJSONArray("FareBreakdown"),
                "Segments", new JSONArray().put(segmentList(store, f, date, true)));
        return reply("ResultStatus", 1, "IsPriceChanged", changed, "Results", results, "ErrorMessage", "");
    }

    static Object fareRule(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return fail(NO_SESSION);
        JSONObject found = result(store, u, req);
        if (found.has("ErrorMessage")) return found;
        JSONObject f = found.getJSONObject("flight");
        String cabin = found.getJSONObject("result").getString("cabin");
        JSONObject rule = reply("Airline", f.getString("AirlineCode"), "Origin", origin(f), "Destination", destination(f),
                "FareBasisCode", f.getJSONObject("Classes").getJSONObject(cabin).getString("FareBasisCode"),
                "FareRuleDetail", f.getString("FareRule"));
        return reply("ResultStatus", 1, "FareRules", new JSONArray().put(rule), "ErrorMessage", "");
    }

    /** Extra baggage options of the flight's first segment (LCC flights only). */
    static Object specialServices(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return fail(NO_SESSION);
        JSONObject found = result(store, u, req);
        if (found.has("ErrorMessage")) return found;
        JSONObject f = found.getJSONObject("flight");
        JSONArray options = f.optJSONArray("SpecialServices");
        if (options == null) return fail("Special services are not available on this flight");
        JSONObject first = segments(f).getJSONObject(0);
        JSONArray out = new JSONArray();
        for (int i = 0; i < options.length(); i++) {
            JSONObject o = new JSONObject(options.getJSONObject(i).toString());
            o.put("AirlineCode", f.getString("AirlineCode"));
            o.put("FlightNumber", first.getString("FlightNumber"));
            o.put("Origin", first.getString("Origin"));
            o.put("Destination", first.getString("Destination"));
            o.put("WayType", 2);
            o.put("Currency", "INR");
            out.put(o);
        }
        return reply("ResultStatus", 1, "Baggage", new JSONArray().put(out), "MealDynamic", new JSONArray(), "ErrorMessage", "");
    }

    /** Whole years from a birth date to the journey date (both yyyy-MM-dd, perhaps with a time), or
     *  -1 when unreadable or the birth date is later. */
    static int age(String dob, String journeyDate) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            f.setLenient(false);
            Calendar b = Calendar.getInstance(), j = Calendar.getInstance();
            b.setTime(f.parse(dob.length() >= 10 ? dob.substring(0, 10) : dob));
            j.setTime(f.parse(journeyDate.length() >= 10 ? journeyDate.substring(0, 10) : journeyDate));
            if (b.after(j)) return -1;
            int years = j.get(Calendar.YEAR) - b.get(Calendar.YEAR);
            if (j.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR)) years--;
            return years;
        } catch (ParseException e) {
            return -1;
        }
    }

    /** The first problem with the passengers of a booking, or null when they may be ticketed. */
    static String checkPassengers(Store store, JSONObject f, JSONObject trace, JSONArray pax) throws JSONException {
        int[] counts = counts(trace), seen = new int[4];
        if (pax == null || pax.length() != counts[1] + counts[2] + counts[3]) {
            return "Please enter the details of all " + (counts[1] + counts[2] + counts[3]) + " travellers";
        }
        String date = trace.getString("date");
        boolean international = !domestic(store, f);
        for (int i = 0; i < pax.length(); i++) {
            JSONObject p = pax.getJSONObject(i);
            int type = p.optInt("PaxType");
            if (type < 1 || type > 3) return "Please check the type of traveller " + (i + 1);
            seen[type]++;
            String name = (p.optString("FirstName") + " " + p.optString("LastName")).trim();
            if (p.optString("FirstName").trim().isEmpty() || p.optString("LastName").trim().isEmpty()
                    || !p.optString("FirstName").matches("[\\p{L} .]+") || !p.optString("LastName").matches("[\\p{L} .]+")) {
                return "Please check the name of traveller " + (i + 1);
            }
            String title = p.optString("Title");
            boolean titleOk = type == 1 ? title.matches("Mr|Mrs|Miss|Ms") : title.matches("Master|Miss");
            if (!titleOk) return "Please select the title of " + name;
            if (p.optInt("Gender") != (title.equals("Mr") || title.equals("Master") ? 1 : 2)) return "Please check the gender of " + name;
            if (p.optBoolean("IsLeadPax") != (i == 0)) return "The first traveller alone must be the lead passenger";
            if (i == 0 && (type != 1 || !p.optString("ContactNo").matches("[6-9][0-9]{9}") || !p.optString("Email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) {
                return "The lead passenger must be an adult with a valid phone number and e-mail";
            }
            boolean needDob = type != 1 || international || f.getString("AirlineCode").equals("I5");
            if (needDob || p.has("DateOfBirth")) {
                int age = age(p.optString("DateOfBirth"), date);
                if (age < 0) return "Please enter the Date of Birth of " + name;
                if (type == 1 && age < 12) return name + " is under 12 years old on the day of travel, please book as a child";
                if (type == 2 && (age < 2 || age >= 12)) return "A child must be 2 to 12 years old on the day of travel, please check the Date of Birth of " + name;
                if (type == 3 && age >= 2) return "An infant must be under 2 years old on the day of travel, please check the Date of Birth of " + name;
            }
            if (international) {
                if (!p.optString("PassportNo").matches("[A-Za-z0-9]{6,12}")) return "Please enter a valid passport number of " + name;
                int valid = age(date, p.optString("PassportExpiry"));
                if (valid < 0) return "The passport of " + name + " expires before the journey";
            }
            JSONObject bag = p.optJSONObject("Baggage");
            if (bag != null && option(f, bag.optString("Code")) == null) return "Please check the baggage of " + name;
        }
        if (seen[1] != counts[1] || seen[2] != counts[2] || seen[3] != counts[3]) {
            return "The travellers do not match the search (" + counts[1] + " adults, " + counts[2] + " children, " + counts[3] + " infants)";
        }
        if (f.optBoolean("GSTMandatory")) {
            JSONObject lead = pax.getJSONObject(0);
            for (String k : new String[]{"GSTNumber", "GSTCompanyName", "GSTCompanyAddress", "GSTCompanyContactNumber", "GSTCompanyEmail"}) {
                if (lead.optString(k).trim().isEmpty()) return "This airline needs the GST details of the booking agency";
            }
        }
        return null;
    }

    static JSONObject option(JSONObject f, String code) throws JSONException {
        JSONArray options = f.optJSONArray("SpecialServices");
        for (int i = 0; options != null && i < options.length(); i++) {
            if (options.getJSONObject(i).getString("Code").equals(code)) return options.getJSONObject(i);
        }
        return null;
    }

    /**
     * Books the session's priced result: checks the travellers and the seats, debits the wallet by
     * the quoted PublishedFare plus any extra baggage, and records the ticket (PNR) as a wallet row
     * (rOpt "Flight", rNum the PNR) for the history.
     */
    static Object flightTicketing(JSONObject req, Store store) throws JSONException, ParseException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return fail(NO_SESSION);
        JSONObject found = result(store, u, req);
        if (found.has("ErrorMessage")) return found;
        JSONObject trace = found.getJSONObject("trace"), r = found.getJSONObject("result"), f = found.getJSONObject("flight");
        if (r.has("pnr")) return fail("This flight has already been booked, PNR " + r.getString("pnr"));
        if (!r.has("quote")) return fail("Please check the fare of this flight before booking");
        String date = trace.getString("date"), cabin = r.getString("cabin");
        int[] counts = counts(trace);
        long departure = departs(store, f, 0, date);
        if (departure <= System.currentTimeMillis()) return fail("This flight has already departed");
        JSONArray pax = req.optJSONArray("Passengers");
        String problem = checkPassengers(store, f, trace, pax);
        if (problem != null) return fail(problem);
        if (seatsLeft(store, f, date, cabin) < counts[1] + counts[2]) {
            return fail("Sorry, the seats on this flight are no longer available, please book another flight.");
        }
        double amount = r.getJSONObject("quote").getJSONObject("Fare").getDouble("PublishedFare");
        for (int i = 0; i < pax.length(); i++) {
            JSONObject bag = pax.getJSONObject(i).optJSONObject("Baggage");
            if (bag != null) amount += option(f, bag.getString("Code")).getDouble("Price");
        }
        amount = round(amount);
        double openBal = store.balance(u);
        if (!store.debit(u, amount)) {
            return fail("Insufficient balance in your wallet, Rs." + Store.money(amount) + " is needed for this booking.");
        }
        String pnr = newPnr(store);
        String bookingId = String.valueOf(store.nextId());
        JSONObject lead = pax.getJSONObject(0);
        JSONObject row = store.addTxn(u, "R", amount, openBal, pnr, "Flight", "1");
        row.put("opTxnId", bookingId);
        row.put("doj", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(departure)));
        row.put("remarks", "Flight " + flightNumbers(f) + " " + origin(f) + " - " + destination(f));
        JSONObject sold = state(store, "sold");
        sold.put(soldKey(f, date, cabin), sold.optInt(soldKey(f, date, cabin)) + counts[1] + counts[2]);
        r.put("pnr", pnr);
        JSONObject ticket = reply("pnr", pnr, "bookingId", bookingId, "uId", u.getString("uId"), "flightId", f.getString("FlightId"),
                "date", date, "cabin", cabin, "passengers", pax, "amount", amount, "walletTxnId", row.getString("txnId"),
                "phone", lead.getString("ContactNo"), "email", lead.getString("Email"), "status", "booked");
        state(store, "bookings").put(pnr, ticket);
        sendTicket(store, f, ticket);
        return reply("ResultStatus", 1, "PNR", pnr, "BookingId", bookingId, "ErrorMessage", "");
    }

    /** A new 6-character PNR (letters and digits) not yet used. */
    static String newPnr(Store store) throws JSONException {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        JSONObject bookings = state(store, "bookings");
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) sb.append(chars.charAt(ThreadLocalRandom.current().nextInt(chars.length())));
            if (!bookings.has(sb.toString())) return sb.toString();
        }
    }

    static String flightNumbers(JSONObject f) throws JSONException {
        StringBuilder sb = new StringBuilder();
        JSONArray segs = segments(f);
        for (int i = 0; i < segs.length(); i++) {
            sb.append(i > 0 ? ", " : "").append(f.getString("AirlineCode")).append("-").append(segs.getJSONObject(i).getString("FlightNumber"));
        }
        return sb.toString();
    }

    static void sendTicket(Store store, JSONObject f, JSONObject ticket) throws JSONException, ParseException {
        String text = "Flight ticket PNR " + ticket.getString("pnr") + ": " + flightNumbers(f) + " " + origin(f) + " - "
                + destination(f) + ", departure " + local(store, origin(f), departs(store, f, 0, ticket.getString("date"))).replace("T", " ")
                + ", " + ticket.getJSONArray("passengers").length() + " traveller(s)";
        store.send(ticket.getString("phone"), text);
        store.send(ticket.getString("email"), text);
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The caller's ticket whose wallet row is TxnId (FlightTicketDetails) or whose PNR is TxnId (Resend). */
    static JSONObject ticket(Store store, JSONObject u, String txnId, boolean byPnr) throws JSONException {
        JSONObject bookings = state(store, "bookings");
        for (Iterator<String> it = bookings.keys(); it.hasNext(); ) {
            JSONObject t = bookings.getJSONObject(it.next());
            if (!txnId.isEmpty() && txnId.equals(byPnr ? t.getString("pnr") : t.getString("walletTxnId"))) {
                return t.getString("uId").equals(u.getString("uId")) ? t : null;
            }
        }
        return null;
    }

    static Object flightTicketDetails(JSONObject req, Store store) throws JSONException, ParseException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return fail(NO_SESSION);
        JSONObject t = ticket(store, u, req.optString("TxnId"), false);
        if (t == null) return fail("Ticket not found");
        JSONObject f = flight(store, t.getString("flightId"));
        String date = t.getString("date");
        StringBuilder sb = new StringBuilder("<html><body><h2>E-Ticket</h2><table>");
        sb.append("<tr><td>PNR</td><td><b>").append(html(t.getString("pnr"))).append("</b></td></tr>");
        sb.append("<tr><td>Booking Id</td><td>").append(html(t.getString("bookingId"))).append("</td></tr>");
        sb.append("<tr><td>Status</td><td>Confirmed</td></tr>");
        sb.append("<tr><td>Airline</td><td>").append(html(f.getString("AirlineName"))).append(" (")
                .append(html(t.getString("cabin"))).append(", ").append(f.getBoolean("IsRefundable") ? "Refundable" : "Non-Refundable")
                .append(")</td></tr></table><h3>Flights</h3><table>");
        JSONArray segs = segments(f);
        for (int i = 0; i < segs.length(); i++) {
            JSONObject s = segs.getJSONObject(i);
            sb.append("<tr><td>").append(html(f.getString("AirlineCode") + "-" + s.getString("FlightNumber"))).append("</td><td>")
                    .append(html(airport(store, s.getString("Origin")).getString("CityName"))).append(" (").append(s.getString("Origin"))
                    .append(") ").append(local(store, s.getString("Origin"), departs(store, f, i, date)).replace("T", " "))
                    .append("</td><td>").append(html(airport(store, s.getString("Destination")).getString("CityName"))).append(" (")
                    .append(s.getString("Destination")).append(") ")
                    .append(local(store, s.getString("Destination"), arrives(store, f, i, date)).replace("T", " ")).append("</td></tr>");
        }
        sb.append("</table><h3>Travellers</h3><table><tr><th>Name</th><th>Type</th><th>Date of Birth</th></tr>");
        JSONArray pax = t.getJSONArray("passengers");
        for (int i = 0; i < pax.length(); i++) {
            JSONObject p = pax.getJSONObject(i);
            String dob = p.optString("DateOfBirth");
            sb.append("<tr><td>").append(html((p.optString("Title") + " " + p.optString("FirstName") + " " + p.optString("LastName")).trim()))
                    .append("</td><td>").append(PAX[p.getInt("PaxType")]).append("</td><td>")
                    .append(html(dob.length() >= 10 ? dob.substring(0, 10) : "")).append("</td></tr>");
        }
        sb.append("</table><p>Baggage: check-in ").append(html(f.getString("Baggage"))).append(", cabin ")
                .append(html(f.getString("CabinBaggage"))).append("</p><p>Total paid: Rs.").append(Store.money(t.getDouble("amount")))
                .append("</p></body></html>");
        return reply("ResultStatus", 1, "FlightTicketDetails", sb.toString());
    }

    /** Sends the ticket again to the lead passenger; the app sends the PNR under TxnId. */
    static Object resendFlightTicketDetails(JSONObject req, Store store) throws JSONException, ParseException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return fail(NO_SESSION);
        JSONObject t = ticket(store, u, req.optString("TxnId"), true);
        if (t == null) return fail("Ticket not found");
        sendTicket(store, flight(store, t.getString("flightId")), t);
        return reply("ResultStatus", 1, "PhoneNo", t.getString("phone"));
    }
}
