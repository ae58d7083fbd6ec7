/*
 * Stand-in for the SMS web site that the app sends through: the real site can't be had here.
 * A small working web server on the JDK's com.sun.net.httpserver, on 127.0.0.1 and a free port.
 * It keeps accounts (password, SMS left, phone book), sessions with their CSRF tokens and each
 * account's sent messages in memory, and answers the requests that HTTPController makes, in the
 * HTML and text that its patterns and its HtmlCleaner walk read. Used by the tests and the start.
 */
package sitestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves every path through one synchronized handler that routes on path and query: a GET of
 * index.php with page=11 opens a session and sets its SID cookie, a POST there binds an account
 * when the login token, user and password match, page=2 issues the send token that
 * scripts/sms_send.php then checks, and page=10 and delete_message.php list and remove the
 * account's messages. A request without a logged-in session gets the login page, or a plain text
 * reply under /scripts/. Sending checks the SMS left against the recipient count before storing
 * one message per number, newest first.
 */
public class SmsSite {

	public static class Message {
		public final int id;
		public final String recipient;
		public final String text;
		public boolean favourite;
		final LocalDateTime sent = LocalDateTime.now();

		Message(int id, String recipient, String text) {
			this.id = id;
			this.recipient = recipient;
			this.text = text;
		}
	}

	private static class Account {
		final String password;
		int smsLeft;
		final List<Message> messages = new ArrayList<Message>();
		final Map<String, String> phoneBook = new HashMap<String, String>();

		Account(String password, int smsLeft) {
			this.password = password;
			this.smsLeft = smsLeft;
		}
	}

	private static class Session {
		final String loginToken = token();
		String sendToken;
		Account account;
	}

	private static final Pattern SESSION_COOKIE = Pattern.compile("SID=(\\w+)");
	private static final SecureRandom RANDOM = new SecureRandom();

	private final HttpServer server;
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private int lastMessageId;

	public SmsSite() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	// the site's own side: accounts, phone book, favourites

	public synchronized void addAccount(String user, String password, int smsLeft) {
		accounts.put(user, new Account(password, smsLeft));
	}

	public synchronized void addToPhoneBook(String user, String number, String name) {
		accounts.get(user).phoneBook.put(number, name);
	}

	public synchronized void markFavourite(String user, int messageId) {
		for (Message message : accounts.get(user).messages)
			if (message.id == messageId)
				message.favourite = true;
	}

	/** The account's messages, newest first. */
	public synchronized List<Message> messages(String user) {
		return new ArrayList<Message>(accounts.get(user).messages);
	}

	/** Sends text to each comma-separated recipient, one SMS each; null when done, else the error. */
	public synchronized String send(String user, String recipients, String text) {
		return send(accounts.get(user), recipients, text);
	}

	private String send(Account account, String recipients, String text) {
		List<String> numbers = new ArrayList<String>();
		for (String recipient : recipients.split(","))
			if (!recipient.trim().isEmpty())
				numbers.add(recipient.trim());
		if (numbers.isEmpty())
			return "No recipient";
		if (account.smsLeft < numbers.size())
			return "Not enough SMS left";
		for (String number : numbers)
			account.messages.add(0, new Message(++lastMessageId, number, text));
		account.smsLeft -= numbers.size();
		return null;
	}

	// the web side

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = String.valueOf(exchange.getRequestURI().getQuery());
		boolean post = "POST".equals(exchange.getRequestMethod());
		Map<String, List<String>> form = post ? form(exchange) : new HashMap<String, List<String>>();
		Session session = session(exchange);
		Account account = session == null ? null : session.account;

		String page;
		int status = 200;
		if (path.equals("/index.php") && query.contains("page=11") && !post) {
			session = new Session();
			String id = token();
			sessions.put(id, session);
			exchange.getResponseHeaders().add("Set-Cookie", "SID=" + id + "; path=/");
			page = loginPage(session, "");
		} else if (path.equals("/index.php") && query.contains("page=11")) {
			Account named = accounts.get(first(form, "user"));
			if (session != null && session.loginToken.equals(first(form, "csrf_token")) && named != null
					&& named.password.equals(first(form, "password"))) {
				session.account = named;
				page = "<html><body><a href=\"index.php?page=10&lang=ge\">Sent Messages</a></body></html>";
			} else {
				page = loginPage(session, "<p class=\"error\">Incorrect user or password</p>");
			}
		} else if (account == null) {
			page = path.startsWith("/scripts/") ? "Please log in" : loginPage(session, "");
		} else if (path.equals("/index.php") && query.contains("page=2")) {
			session.sendToken = token();
			page = "<html><body><form action=\"\" onsubmit=\"sms_check(); return false;\">"
					+ "<input type=\"hidden\" name=\"csrf_token\" value=\"" + session.sendToken + "\">"
					+ "<textarea name=\"message_body\"></textarea></form>"
					+ "<span class=\"xxlarge dark english\">" + account.smsLeft + "</span></body></html>";
		} else if (path.equals("/scripts/sms_send.php")) {
			if (session.sendToken == null || !session.sendToken.equals(first(form, "csrf_token")))
				page = "Invalid token";
			else {
				String error = send(account, first(form, "recipients"), first(form, "message_body"));
				page = error == null ? "success" : error;
			}
		} else if (path.equals("/index.php") && query.contains("page=10")) {
			page = messagesPage(account, "1".equals(first(form, "fav_page")));
		} else if (path.equals("/scripts/delete_message.php")) {
			List<String> ids = form.containsKey("msg_id[]") ? form.get("msg_id[]") : new ArrayList<String>();
			account.messages.removeIf(message -> ids.contains(String.valueOf(message.id)));
			page = "success";
		} else {
			page = "Not found";
			status = 404;
		}
		byte[] body = page.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String loginPage(Session session, String error) {
		String token = session == null ? "" : session.loginToken;
		return "<html><body>" + error + "<form method=\"post\" action=\"index.php?page=11&lang=ge\">"
				+ "<input type=\"hidden\" name=\"csrf_token\" value=\"" + token + "\">"
				+ "<input name=\"user\"><input name=\"password\" type=\"password\"></form></body></html>";
	}

	private String messagesPage(Account account, boolean favouritesOnly) {
		StringBuilder page = new StringBuilder("<html><body><div id=\"message_list\">");
		for (Message message : account.messages) {
			if (favouritesOnly && !message.favourite)
				continue;
			boolean number = message.recipient.matches("\\d+");
			String name = account.phoneBook.get(message.recipient);
			String second = !number ? "<span class=\"red\">" + escape(message.recipient) + "</span>"
					: "<span class=\"gray\">" + (name == null ? "" : "(" + escape(name) + ")") + "</span>";
			page.append("<div id=\"msg_").append(message.id).append("\" class=\"msg_item\">")
					.append("<div class=\"msg_date\"><div class=\"date_box\">")
					.append("<span class=\"xlarge\">").append(message.sent.getDayOfMonth()).append("</span>")
					.append("<span class=\"date_month\">").append(format(message.sent, "MMM"))
					.append("<br>").append(message.sent.getYear()).append("</span>")
					.append("<span class=\"date_time\">").append(format(message.sent, "HH:mm")).append("</span>")
					.append("</div></div><div class=\"msg_body\"><div class=\"msg_head\">")
					.append("<span class=\"number\">").append(number ? message.recipient : "").append("</span>")
					.append(second)
					.append("<span class=\"medium gray\">").append(number ? "Delivered" : "Not delivered")
					.append("</span></div><div class=\"msg_text\">").append(escape(message.text))
					.append("</div></div></div>");
		}
		return page.append("</div></body></html>").toString();
	}

	private Session session(HttpExchange exchange) {
		List<String> cookies = exchange.getRequestHeaders().get("Cookie");
		if (cookies != null)
			for (String cookie : cookies) {
				Matcher m = SESSION_COOKIE.matcher(cookie);
				while (m.find())
					if (sessions.containsKey(m.group(1)))
						return sessions.get(m.group(1));
			}
		return null;
	}

	private static Map<String, List<String>> form(HttpExchange exchange) throws IOException {
		Map<String, List<String>> form = new HashMap<String, List<String>>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			if (pair.isEmpty())
				continue;
			String[] parts = pair.split("=", 2);
			form.computeIfAbsent(URLDecoder.decode(parts[0], "UTF-8"), k -> new ArrayList<String>())
					.add(parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
		}
		return form;
	}

	private static String first(Map<String, List<String>> form, String name) {
		return form.containsKey(name) ? form.get(name).get(0) : "";
	}

	private static String format(LocalDateTime time, String pattern) {
		return time.format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH));
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String token() {
		return new java.math.BigInteger(80, RANDOM).toString(16);
	}
}
