// Part of the backend replacement in stubs/ (see BackendServer): the bus booking methods.
package backend;

import static backend.Store.NO_SESSION;
import static backend.Store.fail;
import static backend.Store.reply;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Bus booking (data: stubs/data/bus.json): city list, search, seat layout, boarding points, seat
 * blocking and booking from the wallet, and the ticket's details, resend and cancellation.
 *
 * Run-time state lives in store.data("busState") (cleared by reset):
 * - "traces": TraceId → {uId, date (yyyy-MM-dd), results: {ResultIndex → BusId}}, one a search;
 * - "holds": TxnId → a block of seats on one trip (BusId + date). status "held" (until "expires",
 *   epoch ms), then "booked" (with the wallet row's "walletTxnId" and "ticketNo") and perhaps
 *   "cancelled". A seat is taken while a live or booked hold names it.
 */
public class BusMethods {
    /** How long BlockSeats holds the seats; the review screen counts down 7 minutes. */
    static final long HOLD_MILLIS = 8 * 60 * 1000L;
    static final int MAX_SEATS = 6;

    public static void register(Map<String, Method> methods) {
        methods.put("BusCityList", BusMethods::busCityList);
        methods.put("BusSearch", BusMethods::busSearch);
        methods.put("SeatLayout", BusMethods::seatLayout);
        methods.put("BoardingPoints", BusMethods::boardingPoints);
        methods.put("BlockSeats", BusMethods::blockSeats);
        methods.put("BookSeats", BusMethods::bookSeats);
        methods.put("BusTicketDetails", BusMethods::busTicketDetails);
        methods.put("ResendBusTicketDetails", BusMethods::resendBusTicketDetails);
        methods.put("CancelBusTicket", BusMethods::cancelBusTicket);
    }

    static JSONObject state(Store store, String part) throws JSONException {
        JSONObject state = store.data("busState");
        if (!state.has(part)) state.put(part, new JSONObject());
        return state.getJSONObject(part);
    }

    static JSONObject bus(Store store, String busId) throws JSONException {
        JSONArray buses = store.data("bus").getJSONArray("buses");
        for (int i = 0; i < buses.length(); i++) {
            if (buses.getJSONObject(i).getString("BusId").equals(busId)) return buses.getJSONObject(i);
        }
        return null;
    }

    /** The trip of (TraceId, ResultIndex) searched by this user: {bus, date}, or null. */
    static JSONObject trip(Store store, JSONObject u, JSONObject req) throws JSONException {
        JSONObject trace = state(store, "traces").optJSONObject(req.optString("TraceId"));
        if (trace == null || !trace.getString("uId").equals(u.getString("uId"))) return null;
        String busId = trace.getJSONObject("results").optString(req.optString("ResultIndex"), null);
        JSONObject bus = busId == null ? null : bus(store, busId);
        return bus == null ? null : reply("bus", bus, "date", trace.getString("date"));
    }

    static long departure(JSONObject bus, String date) throws JSONException, ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(date + " " + bus.getString("Departure")).getTime();
    }

    static String stamp(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /** The boarding (or dropping) points of a bus, timed from its departure (or arrival). */
    static JSONArray points(JSONObject bus, String key, long base) throws JSONException {
        JSONArray out = new JSONArray(), in = bus.getJSONArray(key);
        for (int i = 0; i < in.length(); i++) {
            JSONObject p = new JSONObject(in.getJSONObject(i).toString());
            p.put("CityPointTime", stamp(base + p.getLong("OffsetMinutes") * 60000L));
            p.remove("OffsetMinutes");
            out.put(p);
        }
        return out;
    }

    /** Names of the seats of a trip that are booked or held by a live block other than exceptTxn. */
    static Set<String> takenSeats(Store store, String busId, String date, String exceptTxn) throws JSONException {
        Set<String> taken = new HashSet<>();
        JSONObject holds = state(store, "holds");
        long now = System.currentTimeMillis();
        for (Iterator<String> it = holds.keys(); it.hasNext(); ) {
            String txnId = it.next();
            JSONObject h = holds.getJSONObject(txnId);
            if (txnId.equals(exceptTxn) || !h.getString("busId").equals(busId) || !h.getString("date").equals(date)) continue;
            String status = h.getString("status");
            if (status.equals("booked") || (status.equals("held") && h.getLong("expires") > now)) {
                JSONArray seats = h.getJSONArray("seats");
                for (int i = 0; i < seats.length(); i++) taken.add(seats.getString(i));
            }
        }
        return taken;
    }

    /** The seat rows of a bus (lanes of seat objects) with prices and the present status. */
    static JSONArray seatRows(Store store, JSONObject bus, String date) throws JSONException {
        Set<String> taken = takenSeats(store, bus.getString("BusId"), date, "");
        JSONArray lanes = store.data("bus").getJSONObject("layouts").getJSONArray(bus.getString("Layout"));
        JSONArray rows = new JSONArray();
        for (int i = 0; i < lanes.length(); i++) {
            JSONArray lane = lanes.getJSONArray(i), row = new JSONArray();
            for (int j = 0; j < lane.length(); j++) {
                JSONObject seat = new JSONObject(lane.getJSONObject(j).toString());
                JSONObject fare = bus.getJSONObject("Fares").getJSONObject(seat.getString("SeatType"));
                seat.put("SeatStatus", taken.contains(seat.getString("SeatName")) ? "false" : "true");
                seat.put("Price", reply("PublishedPrice", Store.money(fare.getDouble("PublishedPrice")),
                        "Tax", Store.money(fare.getDouble("Tax"))));
                row.put(seat);
            }
            rows.put(row);
        }
        return rows;
    }

    static JSONObject seatOf(JSONArray rows, String name) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.getJSONArray(i);
            for (int j = 0; j < row.length(); j++) {
                if (row.getJSONObject(j).getString("SeatName").equals(name)) return row.getJSONObject(j);
            }
        }
        return null;
    }

    static Object busCityList(JSONObject req, Store store) throws JSONException {
        if (store.sessionUser(req) == null) return fail(NO_SESSION);
        return reply("ResultStatus", 1, "BusCityList", store.data("bus").getJSONArray("cities"));
    }

    static Object busSearch(JSONObject req, Store store) throws JSONException, ParseException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return fail(NO_SESSION);
        String origin = req.optString("OriginId"), destination = req.optString("DestinationId");
        Date day;
        try {
            SimpleDateFormat in = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
            in.setLenient(false);
            day = in.parse(req.optString("JourneyDate"));
        } catch (ParseException e) {
            return fail("Please select a valid Journey Date");
        }
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        if (day.before(today.getTime())) return fail("The Journey Date has already passed");
        if (origin.equals(destination)) return fail("Origin and Destination should not be the same");
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day);

        String traceId = "TR" + store.nextId();
        JSONObject results = new JSONObject();
        JSONArray list = new JSONArray(), buses = store.data("bus").getJSONArray("buses");
        long now = System.currentTimeMillis();
        for (int i = 0; i < buses.length(); i++) {
            JSONObject bus = buses.getJSONObject(i);
            long dep = departure(bus, date);
            // a bus that has left already is not offered
            if (!bus.getString("OriginId").equals(origin) || !bus.getString("DestinationId").equals(destination) || dep <= now) continue;
            long arr = dep + bus.getLong("DurationMinutes") * 60000L;
            String resultIndex = String.valueOf(list.length() + 1);
            results.put(resultIndex, bus.getString("BusId"));
            JSONArray rows = seatRows(store, bus, date);
            int free = 0;
            for (int r = 0; r < rows.length(); r++) {
                for (int s = 0; s < rows.getJSONArray(r).length(); s++) {
                    if (rows.getJSONArray(r).getJSONObject(s).getString("SeatStatus").equals("true")) free++;
                }
            }
            // several seat fares are sent as "a/b", lowest first
            StringBuilder price = new StringBuilder();
            JSONObject fares = bus.getJSONObject("Fares");
            double[] amounts = new double[fares.length()];
            int k = 0;
            for (Iterator<String> it = fares.keys(); it.hasNext(); ) amounts[k++] = fares.getJSONObject(it.next()).getDouble("PublishedPrice");
            Arrays.sort(amounts);
            for (double a : amounts) price.append(price.length() > 0 ? "/" : "").append(Store.money(a));
            JSONArray policies = new JSONArray(store.data("bus").getJSONObject("policies").getJSONArray(bus.getString("Policies")).toString());
            list.put(reply("TravelName", bus.getString("TravelName"), "ResultIndex", resultIndex,
                    "RouteId", bus.getString("RouteId"), "DepartureTime", stamp(dep), "ArrivalTime", stamp(arr),
                    "BusPrice", reply("PublishedPrice", price.toString()), "BusType", bus.getString("BusType"),
                    "AvailableSeats", String.valueOf(free),
                    "BoardingPointsDetails", points(bus, "BoardingPoints", dep),
                    "DroppingPointsDetails", points(bus, "DroppingPoints", arr),
                    "CancellationPolicies", policies));
        }
        state(store, "traces").put(traceId, reply("uId", u.getString("uId"), "date", date, "results", results));
        return reply("ResultStatus", 1, "TraceId", traceId, "BusList", list, "ErrorMessage", "");
    }

    static Object seatLayout(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return fail(NO_SESSION);
        JSONObject trip = trip(store, u, req);
        if (trip == null) return fail("Your search session has expired, please search again.");
        return reply("ResultStatus", 1, "SeatRowArray", seatRows(store, trip.getJSONObject("bus"), trip.getString("date")),
                "ErrorMessage", "");
    }

    static Object boardingPoints(JSONObject req, Store store) throws JSONException, ParseException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return fail(NO_SESSION);
        JSONObject trip = trip(store, u, req);
        if (trip == null) return fail("Your search session has expired, please search again.");
        JSONObject bus = trip.getJSONObject("bus");
        return reply("ResultStatus", 1, "BoardingPoints", points(bus, "BoardingPoints", departure(bus, trip.getString("date"))));
    }

    /**
     * Checks the passengers and their seats (the seat objects SeatLayout sent), then holds the
     * seats for HOLD_MILLIS under a new TxnId. A seat whose price moved gives IsPriceChanged and
     * no hold.
     */
    static Object blockSeats(JSONObject req, Store store) throws JSONException, ParseException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return fail(NO_SESSION);
        JSONObject trip = trip(store, u, req);
        if (trip == null) return fail("Your search session has expired, please search again.");
        JSONObject bus = trip.getJSONObject("bus");
        String date = trip.getString("date");
        if (departure(bus, date) <= System.currentTimeMillis()) return fail("This bus has already left, please select another bus.");
        String boarding = req.optString("BPointId");
        JSONArray points = bus.getJSONArray("BoardingPoints");
        boolean knownPoint = false;
        for (int i = 0; i < points.length(); i++) knownPoint |= points.getJSONObject(i).getString("CityPointIndex").equals(boarding);
        if (!knownPoint) return fail("Please select a valid Boarding Point");
        JSONArray passengers = req.optJSONArray("Passengers");
        if (passengers == null || passengers.length() == 0) return fail("Please enter the passenger details");
        if (passengers.length() > MAX_SEATS) return fail("Maximum of " + MAX_SEATS + " seats can be booked at a time");

        JSONArray rows = seatRows(store, bus, date);
        JSONArray seats = new JSONArray();
        Set<String> names = new HashSet<>();
        double total = 0, tax = 0;
        boolean priceChanged = false;
        for (int i = 0; i < passengers.length(); i++) {
            JSONObject p = passengers.getJSONObject(i);
            if (p.optBoolean("LeadPassenger") != (i == 0)) return fail("The first passenger alone must be the lead passenger");
            if (p.optString("FirstName").trim().isEmpty() || !Store.plainText(p.optString("FirstName"))
                    || !Store.plainText(p.optString("LastName")) || p.optInt("Age") < 1
                    || !p.optString("Phoneno").matches("[6-9][0-9]{9}") || !p.optString("Email").contains("@")) {
                return fail("Please check the details of passenger " + (i + 1));
            }
            JSONObject sent = p.optJSONObject("Seat");
            JSONObject seat = sent == null ? null : seatOf(rows, sent.optString("SeatName"));
            if (seat == null || !names.add(seat.getString("SeatName"))) return fail("Please select valid seats");
            if (!seat.getString("SeatStatus").equals("true")) {
                return fail("Seat " + seat.getString("SeatName") + " is no longer available, please select another seat");
            }
            if (seat.getString("IsLadiesSeat").equals("true") && p.optInt("Gender") == 1) {
                return fail("Seat " + seat.getString("SeatName") + " is reserved for ladies");
            }
            JSONObject price = seat.getJSONObject("Price"), sentPrice = sent.optJSONObject("Price");
            if (sentPrice == null || Math.abs(sentPrice.optDouble("PublishedPrice", -1) - price.getDouble("PublishedPrice")) > 0.001) {
                priceChanged = true;
            }
            total += price.getDouble("PublishedPrice");
            tax += price.getDouble("Tax");
            seats.put(seat.getString("SeatName"));
        }
        if (priceChanged) return reply("ResultStatus", 1, "TxnId", "", "IsPriceChanged", true);

        String txnId = "BT" + store.nextId();
        state(store, "holds").put(txnId, reply("uId", u.getString("uId"), "traceId", req.optString("TraceId"),
                "resultIndex", req.optString("ResultIndex"), "busId", bus.getString("BusId"), "date", date,
                "seats", seats, "passengers", passengers, "boardingPoint", boarding, "total", Store.round(total),
                "tax", Store.round(tax), "status", "held", "expires", System.currentTimeMillis() + HOLD_MILLIS));
        return reply("ResultStatus", 1, "TxnId", txnId, "IsPriceChanged", false);
    }

    /** Books a live hold of the caller: debits the wallet by the seats' published prices and
     *  records the ticket as a wallet row (rOpt "BUS") for the history. */
    static Object bookSeats(JSONObject req, Store store) throws JSONException, ParseException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return fail(NO_SESSION);
        JSONObject hold = state(store, "holds").optJSONObject(req.optString("TxnId"));
        if (hold == null || !hold.getString("uId").equals(u.getString("uId")) || !hold.getString("traceId").equals(req.optString("TraceId"))
                || !hold.getString("resultIndex").equals(req.optString("ResultIndex"))) {
            return fail("Booking not found, please select the seats again.");
        }
        if (!hold.getString("status").equals("held")) return fail("These seats have already been booked.");
        if (hold.getLong("expires") <= System.currentTimeMillis()) return fail("Your booking session has expired, please select the seats again.");
        if (!hold.getString("boardingPoint").equals(req.optString("BPointId"))) return fail("Please select a valid Boarding Point");
        double total = hold.getDouble("total"), openBal = store.balance(u);
        if (!store.debit(u, total)) {
            return fail("Insufficient balance in your wallet, Rs." + Store.money(total) + " is needed for this booking.");
        }
        JSONObject bus = bus(store, hold.getString("busId"));
        JSONObject lead = hold.getJSONArray("passengers").getJSONObject(0);
        String ticketNo = "C4UB" + store.nextId();
        JSONObject row = store.addTxn(u, "R", total, openBal, lead.getString("Phoneno"), "BUS", "1");
        row.put("opTxnId", ticketNo);
        row.put("doj", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(departure(bus, hold.getString("date")))));
        row.put("remarks", "Bus ticket " + route(store, bus) + ", seats " + join(hold.getJSONArray("seats")));
        hold.put("status", "booked");
        hold.put("walletTxnId", row.getString("txnId"));
        hold.put("ticketNo", ticketNo);
        hold.put("departure", departure(bus, hold.getString("date")));
        sendTicket(store, hold);
        return reply("ResultStatus", 1, "TicketNo", ticketNo, "ErrorMessage", "");
    }

    static String route(Store store, JSONObject bus) throws JSONException {
        return cityName(store, bus.getString("OriginId")) + " - " + cityName(store, bus.getString("DestinationId"));
    }

    static String cityName(Store store, String cityId) throws JSONException {
        JSONArray cities = store.data("bus").getJSONArray("cities");
        for (int i = 0; i < cities.length(); i++) {
            if (cities.getJSONObject(i).getString("CityId").equals(cityId)) return cities.getJSONObject(i).getString("CityName");
        }
        return cityId;
    }

    static String join(JSONArray values) throws JSONException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length(); i++) sb.append(i > 0 ? ", " : "").append(values.getString(i));
        return sb.toString();
    }

    /** The booked (or cancelled) ticket of the caller whose wallet row is TxnId, or null. */
    static JSONObject ticket(Store store, JSONObject u, String walletTxnId) throws JSONException {
        JSONObject holds = state(store, "holds");
        for (Iterator<String> it = holds.keys(); it.hasNext(); ) {
            JSONObject h = holds.getJSONObject(it.next());
            if (h.optString("walletTxnId").equals(walletTxnId) && !walletTxnId.isEmpty()) {
                return h.getString("uId").equals(u.getString("uId")) ? h : null;
            }
        }
        return null;
    }

    static void sendTicket(Store store, JSONObject ticket) throws JSONException {
        JSONObject lead = ticket.getJSONArray("passengers").getJSONObject(0);
        String text = "Bus ticket " + ticket.getString("ticketNo") + ": seats " + join(ticket.getJSONArray("seats"))
                + ", departure " + new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.US).format(new Date(ticket.getLong("departure")));
        store.send(lead.getString("Phoneno"), text);
        store.send(lead.getString("Email"), text);
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Object busTicketDetails(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return fail(NO_SESSION);
        JSONObject t = ticket(store, u, req.optString("TxnId"));
        if (t == null) return fail("Ticket not found");
        JSONObject bus = bus(store, t.getString("busId"));
        JSONObject point = null;
        JSONArray points = bus.getJSONArray("BoardingPoints");
        for (int i = 0; i < points.length(); i++) {
            if (points.getJSONObject(i).getString("CityPointIndex").equals(t.getString("boardingPoint"))) point = points.getJSONObject(i);
        }
        long boardAt = t.getLong("departure") + (point == null ? 0 : point.getLong("OffsetMinutes") * 60000L);
        SimpleDateFormat when = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US);
        StringBuilder sb = new StringBuilder("<html><body><h2>Bus Ticket</h2><table>");
        sb.append("<tr><td>Ticket No</td><td><b>").append(html(t.getString("ticketNo"))).append("</b></td></tr>");
        sb.append("<tr><td>Status</td><td>").append(t.getString("status").equals("cancelled") ? "Cancelled" : "Confirmed").append("</td></tr>");
        sb.append("<tr><td>Operator</td><td>").append(html(bus.getString("TravelName"))).append(" (").append(html(bus.getString("BusType"))).append(")</td></tr>");
        sb.append("<tr><td>Route</td><td>").append(html(route(store, bus))).append("</td></tr>");
        sb.append("<tr><td>Departure</td><td>").append(when.format(new Date(t.getLong("departure")))).append("</td></tr>");
        if (point != null) {
            sb.append("<tr><td>Boarding</td><td>").append(html(point.getString("CityPointName"))).append(", ")
                    .append(html(point.getString("CityPointLocation"))).append(" (").append(html(point.getString("CityPointLandmark")))
                    .append(") at ").append(when.format(new Date(boardAt))).append("</td></tr>");
        }
        sb.append("<tr><td>Fare</td><td>Rs.").append(Store.money(t.getDouble("total"))).append("</td></tr></table>");
        sb.append("<h3>Passengers</h3><table><tr><th>Seat</th><th>Name</th><th>Age</th></tr>");
        JSONArray passengers = t.getJSONArray("passengers");
        for (int i = 0; i < passengers.length(); i++) {
            JSONObject p = passengers.getJSONObject(i);
            sb.append("<tr><td>").append(html(t.getJSONArray("seats").getString(i))).append("</td><td>")
                    .append(html((p.optString("Title") + " " + p.optString("FirstName") + " " + p.optString("LastName")).trim()))
                    .append("</td><td>").append(p.optInt("Age")).append("</td></tr>");
        }
        sb.append("</table></body></html>");
        return reply("ResultStatus", 1, "BusTicketDetails", sb.toString());
    }

    static Object resendBusTicketDetails(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return fail(NO_SESSION);
        JSONObject t = ticket(store, u, req.optString("TxnId"));
        if (t == null || !t.getString("status").equals("booked")) return fail("Ticket not found");
        sendTicket(store, t);
        return reply("ResultStatus", 1, "PhoneNo", t.getJSONArray("passengers").getJSONObject(0).getString("Phoneno"));
    }

    /**
     * Cancels a booked ticket before departure: the seats are freed and the fare less the charge
     * of the bus's cancellation policy (per seat) goes back to the wallet as an "RF" row; the
     * ticket's own row turns "cancelled".
     */
    static Object cancelBusTicket(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return fail(NO_SESSION);
        JSONObject t = ticket(store, u, req.optString("TxnId"));
        if (t == null) return fail("Ticket not found");
        if (!t.getString("status").equals("booked")) return fail("This ticket has already been cancelled");
        long left = t.getLong("departure") - System.currentTimeMillis();
        if (left <= 0) return fail("The bus has already left, this ticket can not be cancelled");
        JSONObject bus = bus(store, t.getString("busId"));
        JSONArray policies = store.data("bus").getJSONObject("policies").getJSONArray(bus.getString("Policies"));
        JSONObject policy = null;
        for (int i = 0; i < policies.length(); i++) {
            JSONObject p = policies.getJSONObject(i);
            if (p.getLong("HoursBeforeDeparture") * 3600000L <= left
                    && (policy == null || p.getLong("HoursBeforeDeparture") > policy.getLong("HoursBeforeDeparture"))) policy = p;
        }
        double refund = 0;
        JSONArray seats = t.getJSONArray("seats");
        JSONArray lanes = store.data("bus").getJSONObject("layouts").getJSONArray(bus.getString("Layout"));
        for (int i = 0; i < seats.length(); i++) {
            double fare = bus.getJSONObject("Fares").getJSONObject(seatType(lanes, seats.getString(i))).getDouble("PublishedPrice");
            double charge = policy == null ? fare : policy.getInt("CancellationChargeType") == 2
                    ? fare * policy.getDouble("CancellationCharge") / 100 : policy.getDouble("CancellationCharge");
            refund += Math.max(0, fare - charge);
        }
        refund = Store.round(refund);
        double openBal = store.balance(u);
        store.credit(u, refund);
        t.put("status", "cancelled");
        JSONObject row = store.txn(t.getString("walletTxnId"));
        if (row != null) row.put("txnStatus", "cancelled");
        JSONObject rf = store.addTxn(u, "RF", refund, openBal, t.getString("ticketNo"), "BUS", "success");
        rf.put("remarks", "Refund for cancelled bus ticket " + t.getString("ticketNo"));
        return reply("ResultStatus", 1, "RefundAmount", Store.money(refund));
    }

    static String seatType(JSONArray lanes, String name) throws JSONException {
        JSONObject seat = seatOf(lanes, name);
        return seat == null ? "1" : seat.getString("SeatType");
    }
}
