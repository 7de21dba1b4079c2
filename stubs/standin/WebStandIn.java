// Stand-in for the six web hosts the app names (vendor site, firmware, update check, push registration, drag-race game server, static maps): one server on 127.0.0.1 ports 80 and 443.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebStandIn implements HttpHandler
{
	public static final String ROOT = "stubs/web";
	public static final String FIRMWARE_VERSION = "02.00.00.00";
	public static final String FIRMWARE_DESC = "Stand-in firmware (stubs/web/go3update.S19)";
	static final String[] LEVELS = {"Rookie", "Beginner", "Racer", "Expert", "Master", "Legend"};

	private static HttpServer sHttp_;
	private static final Map<String, String> sReplies_ = new HashMap<String, String>();
	private static final Map<String, Map<String, String>> sPosted_ = new HashMap<String, Map<String, String>>();
	private static final Map<String, Map<String, String>> sRegs_ = new LinkedHashMap<String, Map<String, String>>();
	private static String sFirmwareVersion_ = FIRMWARE_VERSION;
	private static final Map<String, Racer> sRacers_ = new LinkedHashMap<String, Racer>();
	private static final Map<Integer, Game> sGames_ = new LinkedHashMap<Integer, Game>();
	private static final Map<Integer, PK> sPKs_ = new LinkedHashMap<Integer, PK>();
	private static int sNextID_ = 1;

	static class Racer
	{
		String id, name, gcm = "", last = "";
		int win, lose, level = 2, money = 1000, logins, add;
	}

	static class Entry
	{
		boolean done;
		int rtype, bonus;
		float result;
		double espd;
	}

	static class Game
	{
		int id, maxracer, limitlevel, fee, state;
		String name, place, stime, etime, owner;
		double plo, pla;
		Map<String, Entry> joined = new LinkedHashMap<String, Entry>();
	}

	static class PK
	{
		int id, bet, state, cowner, csecond;
		String owner, second, time, omsg, smsg = "";
		float rowner, rsecond;
	}

	/**
	 * Starts serving (once per JVM). https needs javax.net.ssl.trustStore (the keystore holding the
	 * key for the https hosts the app names) and javax.net.ssl.trustStorePassword.
	 * A later class loader (another Robolectric sandbox) takes over the running servers.
	 */
	public static synchronized void start()
	{
		if(sHttp_ != null)
			return;
		try
		{
			HttpServer[] servers = (HttpServer[])System.getProperties().get("standin.web");
			if(servers == null)
			{
				servers = new HttpServer[2];
				servers[0] = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
				String ks = System.getProperty("javax.net.ssl.trustStore");
				if(ks != null)
				{
					char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
					KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
					try(InputStream in = new FileInputStream(ks))
					{
						store.load(in, pw);
					}
					KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					kmf.init(store, pw);
					// the JVM's first TLS provider (Conscrypt under Robolectric, whose EC parameters
					// SunJSSE cannot start with)
					SSLContext ctx = SSLContext.getInstance("TLS");
					ctx.init(kmf.getKeyManagers(), null, null);
					HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
					https.setHttpsConfigurator(new HttpsConfigurator(ctx));
					servers[1] = https;
				}
				for(HttpServer s : servers)
				{
					if(s != null)
					{
						s.createContext("/", new WebStandIn());
						s.start();
					}
				}
				System.getProperties().put("standin.web", servers);
			}
			else
			{
				for(HttpServer s : servers)
				{
					if(s != null)
					{
						s.removeContext("/");
						s.createContext("/", new WebStandIn());
					}
				}
			}
			sHttp_ = servers[0];
		}
		catch(Exception e)
		{
			throw new IllegalStateException("web stand-in cannot start on 127.0.0.1:80/443", e);
		}
	}

	/** Forgets replies set, forms posted, registrations, racers, games and PKs. */
	public static synchronized void reset()
	{
		sReplies_.clear();
		sPosted_.clear();
		sRegs_.clear();
		sRacers_.clear();
		sGames_.clear();
		sPKs_.clear();
		sFirmwareVersion_ = FIRMWARE_VERSION;
	}

	/** From now on path (e.g. "/firmware/update.php") answers body as is; null body: no answer, the connection is closed. */
	public static synchronized void reply(String path, String body)
	{
		sReplies_.put(path, body);
	}

	/** The last form (query and posted fields) sent to path, or null. */
	public static synchronized Map<String, String> posted(String path)
	{
		return sPosted_.get(path);
	}

	/** Registrations kept by www.gcmserver.example, by regID. */
	public static synchronized Map<String, Map<String, String>> registrations()
	{
		return new LinkedHashMap<String, Map<String, String>>(sRegs_);
	}

	/** The version updates.example holds (default FIRMWARE_VERSION). */
	public static synchronized void setFirmwareVersion(String version)
	{
		sFirmwareVersion_ = version;
	}

	/** A racer the game server knows, as if that racer had signed in. */
	public static synchronized void addRacer(String nameid, String fbname)
	{
		racer(nameid, fbname).gcm = "standin-" + nameid;
	}

	/** Moves a game on: 0 open, 1 running, 2 judging, 3 finished (pays the winner). */
	public static synchronized void setGameState(int racingid, int state)
	{
		Game g = sGames_.get(racingid);
		if(state == 3)
			finish(g);
		else
			g.state = state;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		String host = ex.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
		String path = ex.getRequestURI().getPath();
		Map<String, String> form = new LinkedHashMap<String, String>();
		readForm(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8.name(), form);
		String ctype = ex.getRequestHeaders().getFirst("Content-Type");
		String cs = ctype != null && ctype.contains("charset=") ? ctype.substring(ctype.indexOf("charset=") + 8).trim() : "UTF-8";
		readForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), cs, form);

		String type = "application/json; charset=utf-8";
		byte[] out = null;
		synchronized(WebStandIn.class)
		{
			sPosted_.put(path, form);
			if(sReplies_.containsKey(path))
			{
				String body = sReplies_.get(path);
				if(body == null)
				{
					ex.close();
					return;
				}
				out = body.getBytes(StandardCharsets.UTF_8);
			}
			else
			{
				try
				{
					JSONObject json = null;
					if(host.equals("www.vendor-site.example"))
					{
						if(path.equals("/go3/go3settings.php"))
							json = catalog();
						else if(path.startsWith("/go3/dynapic/") && catalogIDs().contains(path.substring(13).replace(".jpg", "")))
						{
							type = "image/jpeg";
							out = picture(400, 300, new Color(0x30, 0x60, 0x90), "jpg");
						}
						else if(path.startsWith("/go3/settings/") && new File(ROOT + path.substring(4)).isFile())
						{
							type = "application/octet-stream";
							out = Files.readAllBytes(new File(ROOT + path.substring(4)).toPath());
						}
					}
					else if(host.equals("firmware.example") && path.equals("/go3/go3update.S19"))
					{
						type = "text/plain";
						out = Files.readAllBytes(new File(ROOT, "go3update.S19").toPath());
					}
					else if(host.equals("updates.example") && path.equals("/firmware/update.php"))
						json = update(form.get("version"));
					else if(host.equals("www.gcmserver.example") && path.equals("/gcm/gcmreg.php"))
						json = register(form);
					else if(host.equals("www.dragtimer.example") && path.startsWith("/dragtimer/"))
						json = game(path.substring(11).replace(".php", ""), form);
					else if(host.equals("maps.google.com") && path.equals("/maps/api/staticmap"))
					{
						// A plain image of the requested size is drawn, with a default when size
						// is missing. Google's Static Maps API draws the map for the center, zoom
						// and markers, and rejects a request with no size.
						String[] size = form.containsKey("size") ? form.get("size").split("x") : new String[] {"640", "640"};
						type = "image/png";
						out = picture(Integer.parseInt(size[0]), Integer.parseInt(size[1]), new Color(0xe8, 0xe4, 0xd8), "png");
					}
					if(json != null)
						out = json.toString().getBytes(StandardCharsets.UTF_8);
				}
				catch(JSONException e)
				{
					throw new IOException(e);
				}
			}
		}
		ex.getResponseHeaders().set("Content-Type", type);
		if(out == null)
			ex.sendResponseHeaders(404, -1);
		else
		{
			ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
		}
		ex.close();
	}

	private static void readForm(String raw, String cs, Map<String, String> form) throws IOException
	{
		if(raw == null || raw.isEmpty())
			return;
		for(String kv : raw.split("&"))
		{
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			String v = i < 0 ? "" : kv.substring(i + 1);
			form.put(URLDecoder.decode(k, cs), URLDecoder.decode(v, cs));
		}
	}

	private static byte[] picture(int w, int h, Color c, String format) throws IOException
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ImageIO.write(img, format, bo);
		return bo.toByteArray();
	}

	// One .g3s under stubs/web/settings/<brand>/ is one record; its remark holds the record's
	// fields as key=value pairs separated by ';'. Ids follow the sorted order.
	private static List<File> catalogFiles()
	{
		List<File> files = new ArrayList<File>();
		File[] brands = new File(ROOT, "settings").listFiles();
		if(brands == null)
			return files;
		Arrays.sort(brands);
		for(File b : brands)
		{
			File[] g3s = b.listFiles((d, n) -> n.endsWith(".g3s"));
			if(g3s == null)
				continue;
			Arrays.sort(g3s);
			files.addAll(Arrays.asList(g3s));
		}
		return files;
	}

	private static List<String> catalogIDs()
	{
		List<String> ids = new ArrayList<String>();
		for(int i = 1; i <= catalogFiles().size(); ++i)
			ids.add(Integer.toString(i));
		return ids;
	}

	private static JSONObject catalog() throws IOException, JSONException
	{
		JSONArray records = new JSONArray();
		List<File> files = catalogFiles();
		for(int i = 0; i < files.size(); ++i)
		{
			File f = files.get(i);
			JSONObject rec = new JSONObject();
			try(DataInputStream di = new DataInputStream(new FileInputStream(f)))
			{
				di.readUTF();
				for(String kv : di.readUTF().split(";"))
				{
					String[] p = kv.split("=", 2);
					rec.put(p[0].trim(), p[1].trim());
				}
			}
			String brand = f.getParentFile().getName();
			rec.put("settingid", i + 1).put("brand", brand).put("product", f.getName().replace(".g3s", ""))
				.put("g3sfile", "/go3/settings/" + brand + "/" + f.getName());
			records.put(rec);
		}
		return new JSONObject().put("success", 2).put("record", records);
	}

	private static JSONObject update(String version) throws JSONException
	{
		boolean newer = version != null && sFirmwareVersion_.compareTo(version) > 0;
		return new JSONObject().put("status", newer ? 0 : 1).put("fileversion", sFirmwareVersion_)
			.put("filedescription", FIRMWARE_DESC);
	}

	// A form with regID alone is the unregister.
	private static JSONObject register(Map<String, String> form) throws JSONException
	{
		String id = form.get("regID");
		if(id == null || id.isEmpty())
			return new JSONObject().put("success", 0);
		if(form.containsKey("name"))
			sRegs_.put(id, form);
		else
			sRegs_.remove(id);
		return new JSONObject().put("success", 1);
	}

	private static String now()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static Racer racer(String id, String name)
	{
		Racer r = sRacers_.get(id);
		if(r == null)
		{
			r = new Racer();
			r.id = id;
			sRacers_.put(id, r);
		}
		if(name != null)
			r.name = name;
		return r;
	}

	private static JSONObject racerJson(Racer r) throws JSONException
	{
		return new JSONObject().put("nameid", r.id).put("fbname", r.name).put("win", r.win).put("lose", r.lose)
			.put("levelid", r.level).put("money", r.money).put("logincount", r.logins).put("lastlogin", r.last)
			.put("addmoney", r.add);
	}

	private static JSONObject gameJson(Game g, String nameid) throws JSONException
	{
		return new JSONObject().put("racingid", g.id).put("name", g.name).put("place", g.place)
			.put("placelongitude", g.plo).put("placelatitude", g.pla).put("starttime", g.stime).put("endtime", g.etime)
			.put("maxracer", g.maxracer).put("limitlevel", g.limitlevel).put("owner", g.owner)
			.put("fbname", sRacers_.get(g.owner).name).put("state", g.state).put("enrollfee", g.fee)
			.put("cnt", g.joined.size()).put("joinstate", g.joined.containsKey(nameid) ? 1 : 0);
	}

	private static JSONObject pkJson(PK p) throws JSONException
	{
		return new JSONObject().put("pkid", p.id).put("nameidowner", p.owner).put("nameidsecond", p.second)
			.put("betmoney", p.bet).put("resultowner", p.rowner).put("resultsecond", p.rsecond).put("state", p.state)
			.put("pkstarttime", p.time).put("ownermsg", p.omsg).put("secondmsg", p.smsg)
			.put("ownerfbname", sRacers_.get(p.owner).name).put("secondfbname", sRacers_.get(p.second).name)
			.put("confirmowner", p.cowner).put("confirmsecond", p.csecond);
	}

	// Every joined racer that uploaded; once finished, also those that did not (rtype -1).
	private static JSONObject results(Game g) throws JSONException
	{
		JSONArray list = new JSONArray();
		for(Map.Entry<String, Entry> e : g.joined.entrySet())
		{
			Entry r = e.getValue();
			if(r.done || g.state == 3)
				list.put(new JSONObject().put("fbname", sRacers_.get(e.getKey()).name).put("nameid", e.getKey())
					.put("rtype", r.done ? r.rtype : -1).put("result", r.result).put("bonus", r.bonus)
					.put("endgpsspeed", r.espd));
		}
		return new JSONObject().put("success", 1).put("resultlist", list);
	}

	// The fastest valid result takes the pot of fees; a win every 3 wins raises the level.
	private static void finish(Game g)
	{
		g.state = 3;
		String best = null;
		for(Map.Entry<String, Entry> e : g.joined.entrySet())
		{
			Entry r = e.getValue();
			if(r.done && r.rtype == 1 && (best == null || r.result < g.joined.get(best).result))
				best = e.getKey();
		}
		for(String id : g.joined.keySet())
		{
			Racer r = sRacers_.get(id);
			if(id.equals(best))
			{
				g.joined.get(id).bonus = g.fee * g.joined.size();
				r.money += g.joined.get(id).bonus;
				r.win++;
				r.level = Math.max(r.level, Math.min(LEVELS.length - 1, 2 + r.win / 3));
			}
			else
				r.lose++;
		}
	}

	private static JSONObject game(String script, Map<String, String> f) throws JSONException
	{
		JSONObject o = new JSONObject().put("success", 1);
		try
		{
			switch(script)
			{
			case "query_racerinfo":
			{
				if(f.get("nameid") == null)
					return o.put("success", 0);
				Racer r = racer(f.get("nameid"), f.get("fbname"));
				r.gcm = f.get("gcmid");
				r.logins++;
				r.last = now();
				return racerJson(r).put("success", 1);
			}
			case "query_levelmapping":
			{
				JSONArray a = new JSONArray();
				for(String l : LEVELS)
					a.put(new JSONObject().put("levelname", l));
				return o.put("levellist", a);
			}
			case "insert_dragrace":
			{
				Racer r = sRacers_.get(f.get("owner"));
				if(r == null || r.level < 2)
					return o.put("success", 0);
				Game g = new Game();
				g.name = f.get("name");
				g.place = f.get("place");
				g.plo = Double.parseDouble(f.get("plo"));
				g.pla = Double.parseDouble(f.get("pla"));
				g.stime = f.get("stime");
				g.etime = f.get("etime");
				g.maxracer = Integer.parseInt(f.get("maxracer"));
				g.limitlevel = Integer.parseInt(f.get("limitlevel"));
				g.fee = Integer.parseInt(f.get("enrollfee"));
				g.owner = r.id;
				g.id = sNextID_++;
				sGames_.put(g.id, g);
				return o.put("racingid", g.id);
			}
			case "query_dragrace":
			{
				int st = Integer.parseInt(f.get("state"));
				int lv = Integer.parseInt(f.get("levelid"));
				JSONArray a = new JSONArray();
				for(Game g : sGames_.values())
					if((st < 0 || g.state == st) && (g.limitlevel <= lv || g.owner.equals(f.get("nameid"))))
						a.put(gameJson(g, f.get("nameid")));
				return o.put("success", a.length() > 0 ? 2 : 1).put("gamelist", a);
			}
			case "joingame":
			{
				Game g = sGames_.get(Integer.parseInt(f.get("racingid")));
				Racer r = sRacers_.get(f.get("nameid"));
				if(g == null || r == null)
					return o.put("success", 0);
				if(g.joined.containsKey(r.id))
					return o.put("success", -1);
				if(g.joined.size() >= g.maxracer)
					return o.put("success", -2);
				if(g.state != 0)
					return o.put("success", -3);
				if(r.money < g.fee)
					return o.put("success", -4);
				r.money -= g.fee;
				g.joined.put(r.id, new Entry());
				return o;
			}
			case "uploadresult":
			{
				Game g = sGames_.get(Integer.parseInt(f.get("racingid")));
				Entry e = g == null ? null : g.joined.get(f.get("nameid"));
				if(e == null || g.state != 1)
					return o.put("success", 0);
				e.done = true;
				e.result = Float.parseFloat(f.get("result"));
				e.rtype = "1".equals(f.get("isgps")) ? 1 : -2;
				e.espd = Double.parseDouble(f.get("espd"));
				boolean all = true;
				for(Entry x : g.joined.values())
					all &= x.done;
				if(all)
					finish(g);
				return results(g);
			}
			case "query_gameresult":
			{
				Game g = sGames_.get(Integer.parseInt(f.get("racingid")));
				return g == null ? o.put("success", 0) : results(g);
			}
			case "game_pknotify":
			{
				if("0".equals(f.get("msgtype")))
				{
					if(!sRacers_.containsKey(f.get("senderid")) || !sRacers_.containsKey(f.get("receiverid")))
						return o.put("success", -9);
					for(PK p : sPKs_.values())
						if(p.state >= 0 && p.state <= 2 && p.owner.equals(f.get("senderid")) && p.second.equals(f.get("receiverid")))
							return o.put("success", -11);
					PK p = new PK();
					p.id = sNextID_++;
					p.owner = f.get("senderid");
					p.second = f.get("receiverid");
					p.bet = Integer.parseInt(f.get("betmoney"));
					p.omsg = f.get("ownermsg");
					p.time = now();
					sPKs_.put(p.id, p);
					return o.put("pkid", p.id);
				}
				PK p = sPKs_.get(Integer.parseInt(f.get("pkid")));
				if(p == null || p.state != 0)
					return o.put("success", 0);
				p.state = "1".equals(f.get("isjoin")) ? 1 : -1;
				p.smsg = f.get("secondmsg");
				return o;
			}
			case "uploadpkresult":
			{
				PK p = sPKs_.get(Integer.parseInt(f.get("pkid")));
				if(p == null || p.state != 1)
					return o.put("success", 0);
				if("1".equals(f.get("rtype")))
					p.rowner = Float.parseFloat(f.get("result"));
				else
					p.rsecond = Float.parseFloat(f.get("result"));
				if(p.rowner > 0 && p.rsecond > 0)
					p.state = 2;
				return o;
			}
			case "confirmpkresult":
			{
				PK p = sPKs_.get(Integer.parseInt(f.get("pkid")));
				if(p == null || p.state != 2)
					return o.put("success", 0);
				if("1".equals(f.get("rtype")))
					p.cowner = 1;
				else
					p.csecond = 1;
				if(p.cowner == 1 && p.csecond == 1)
				{
					p.state = 4;
					Racer w = sRacers_.get(p.rowner <= p.rsecond ? p.owner : p.second);
					Racer l = sRacers_.get(p.rowner <= p.rsecond ? p.second : p.owner);
					w.win++;
					w.money += p.bet;
					l.lose++;
					l.money -= p.bet;
				}
				return o;
			}
			case "query_pklist":
			{
				boolean done = "1".equals(f.get("type"));
				JSONArray a = new JSONArray();
				for(PK p : sPKs_.values())
					if((p.owner.equals(f.get("nameid")) || p.second.equals(f.get("nameid")))
						&& (done ? p.state == 4 || p.state < 0 : p.state >= 0 && p.state <= 2))
						a.put(pkJson(p));
				return o.put("success", a.length() > 0 ? 1 : 0).put("pklist", a);
			}
			case "query_ranklist":
			{
				final int t = Integer.parseInt(f.get("ranktype"));
				List<Racer> rs = new ArrayList<Racer>(sRacers_.values());
				rs.sort(Comparator.comparingInt((Racer r) -> t == 0 ? r.win : t == 1 ? r.level : r.money).reversed());
				JSONArray a = new JSONArray();
				for(Racer r : rs)
					a.put(racerJson(r));
				return o.put("racerlist", a);
			}
			case "queryallgo3user":
			{
				JSONArray a = new JSONArray();
				for(Racer r : sRacers_.values())
					a.put(new JSONObject().put("fbname", r.name).put("nameid", r.id));
				return o.put("racerlist", a);
			}
			default:
				return null;
			}
		}
		catch(NumberFormatException | NullPointerException e)
		{
			return o.put("success", 0);
		}
	}
}
