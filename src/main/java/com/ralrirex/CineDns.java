/*
 * Resolves host names to addresses, first through the system resolver and, when that fails,
 * through DNS-over-HTTPS JSON queries to two public resolvers. Results from the remote path go
 * into a shared cache. lookup checks the cache, tries InetAddress, validates the name, and then
 * calls query for each resolver in turn until one yields A records. query parses the JSON answer
 * into an Entry whose expiry comes from the smallest TTL it sees. The cache and the DoH client are
 * static and shared by all callers, and cache access is guarded by synchronizing on the map.
 */
package com.ralrirex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DNS local com validação, cache e consulta DoH como reserva.
 */
public final class CineDns {
    /**
     * Insertion-ordered map that drops its oldest insertion once it holds more than 128 names; it
     * is not thread-safe by itself, so every access in lookup locks on it.
     */
    private static final Map<String, Entry> CACHE = new LinkedHashMap<String, Entry>() {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) { return size() > 128; }
    };
    /**
     * Each base URL ends in '?' so query can append its parameters directly; lookup tries them in
     * this order.
     */
    private static final String[] RESOLVERS = {"https://cloudflare-dns.com/dns-query?", "https://dns.google/resolve?"};
    /**
     * Client used only for resolver requests; its own dns hook resolves the two resolver hosts
     * without going through lookup, so a DoH query never recurses into itself, and any other host
     * is rejected.
     */
    private static final OkHttpClient DNS_CLIENT = new OkHttpClient.Builder()
            .dns(host -> {
                // A propriedade cine.doh.address aponta os dois resolvedores para outro endereço (um substituto nesta máquina).
                String standIn = System.getProperty("cine.doh.address");
                // The property is read again each time the hook runs, and when it is set it takes
                // precedence over the fixed addresses below for both hosts.
                if (standIn != null && host.matches("(?i)cloudflare-dns\\.com|dns\\.google")) return Arrays.asList(InetAddress.getByName(standIn));
                if ("cloudflare-dns.com".equalsIgnoreCase(host)) return Arrays.asList(InetAddress.getByAddress(host, new byte[]{104, 16, (byte) 248, (byte) 249}), InetAddress.getByAddress(host, new byte[]{104, 16, (byte) 249, (byte) 249}));
                if ("dns.google".equalsIgnoreCase(host)) return Arrays.asList(InetAddress.getByAddress(host, new byte[]{8, 8, 8, 8}), InetAddress.getByAddress(host, new byte[]{8, 8, 4, 4}));
                throw new UnknownHostException("Serviço DNS desconhecido");
            })
            .connectTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).callTimeout(6, TimeUnit.SECONDS).followRedirects(false).build();

    /** Resolve o domínio pelo sistema e, se falhar, por DNS sobre HTTPS. */
    public static List<InetAddress> lookup(String domain) throws UnknownHostException {
        // Null or empty names fail at once, before the cache is touched.
        if (domain == null || domain.isEmpty()) throw new UnknownHostException("Domínio vazio");
        // The cache key ignores case, so 'Example.COM' and 'example.com' share one entry.
        String key = domain.toLowerCase(Locale.ROOT);
        synchronized (CACHE) {
            Entry cached = CACHE.get(key);
            // An entry is used only while its expiry lies in the future; an expired one is removed
            // so the map does not hold stale addresses.
            if (cached != null && System.nanoTime() < cached.expires) return cached.addresses;
            CACHE.remove(key);
        }
        // Addresses from the system resolver are returned directly and are not cached here.
        try {
            return Arrays.asList(InetAddress.getAllByName(domain));
        } catch (UnknownHostException | NullPointerException first) {
            // Only lowercase letters, digits, dots and hyphens reach DoH, with no dot at an end,
            // no doubled dot and no hyphen beside a dot or at an end; 'a--b.c' passes, while
            // 'a.-b' and 'a..b' fail.
            if (!key.matches("[a-z0-9]+((-+|\\.)[a-z0-9]+)*")) throw new UnknownHostException("Domínio inválido");
            synchronized (CACHE) {
                // Checked again under the lock because another thread may have filled the entry
                // during the system lookup; holding the lock across the remote queries makes
                // concurrent misses wait rather than query twice.
                Entry cached = CACHE.get(key);
                if (cached != null && System.nanoTime() < cached.expires) return cached.addresses;
                for (String resolver : RESOLVERS) {
                    // A failure at one resolver falls through to the next; an interrupted thread
                    // stops before trying further resolvers.
                    try { Entry remote = query(resolver, key); CACHE.put(key, remote); return remote.addresses; }
                    catch (Exception ignored) { if (Thread.currentThread().isInterrupted()) break; }
                }
            }
            // The system resolver's failure is kept as the cause.
            UnknownHostException ex = new UnknownHostException("Não foi possível localizar " + key);
            ex.initCause(first);
            throw ex;
        }
    }

    /**
     * Sends a GET for A records and reads at most 64 KiB of body. Each well-formed IPv4 answer
     * becomes an address tagged with the queried name. A non-200 status, a DNS Status other than
     * 0, an oversize body or no usable A record ends in UnknownHostException.
     */
    private static Entry query(String resolver, String name) throws Exception {
        Request request = new Request.Builder().url(resolver + "name=" + URLEncoder.encode(name, "UTF-8") + "&type=A")
                .header("Accept", "application/dns-json").build();
        try (Response response = DNS_CLIENT.newCall(request).execute()) {
            if (response.code() != 200) throw new UnknownHostException(name);
            try (InputStream input = response.body().byteStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // The size is checked before writing, so a body of exactly 65536 bytes is
                    // accepted and one more byte rejects it.
                    if (output.size() + read > 65536) throw new UnknownHostException(name);
                    output.write(buffer, 0, read);
                }
                JSONObject json = new JSONObject(new String(output.toByteArray(), "UTF-8"));
                if (json.optInt("Status", -1) != 0) throw new UnknownHostException(name);
                JSONArray answers = json.optJSONArray("Answer");
                // The TTL starts at 300 and only goes down: answers with TTLs 600 and 45 give 45,
                // and an answer with no TTL counts as 30.
                List<InetAddress> addresses = new ArrayList<>(); int ttl = 300;
                if (answers != null) for (int i = 0; i < answers.length(); i++) {
                    JSONObject answer = answers.getJSONObject(i);
                    // Type 1 is an A record; CNAME and other record types in the answer are
                    // skipped.
                    if (answer.optInt("type") != 1) continue;
                    // The limit of -1 keeps an empty trailing part, so '1.2.3.' yields four parts
                    // and is then rejected by the digit check.
                    String[] parts = answer.optString("data").split("\\.", -1);
                    if (parts.length != 4) continue;
                    byte[] raw = new byte[4]; boolean valid = true;
                    for (int j = 0; j < 4; j++) {
                        if (!parts[j].matches("[0-9]{1,3}")) { valid = false; break; }
                        // Three digits can still exceed a byte, so '256' is rejected, while '010'
                        // parses as 10.
                        int value = Integer.parseInt(parts[j]); if (value > 255) { valid = false; break; }
                        raw[j] = (byte) value;
                    }
                    if (valid) { addresses.add(InetAddress.getByAddress(name, raw)); ttl = Math.min(ttl, answer.optInt("TTL", 30)); }
                }
                if (addresses.isEmpty()) throw new UnknownHostException(name);
                return new Entry(addresses, ttl);
            }
        }
    }

    /**
     * Immutable cache record; the constructor clamps the TTL to the range 1 to 300 seconds, so a
     * TTL of 0 still caches for one second.
     */
    private static final class Entry {
        final List<InetAddress> addresses; final long expires;
        Entry(List<InetAddress> addresses, int ttl) { this.addresses = Collections.unmodifiableList(addresses); expires = System.nanoTime() + TimeUnit.SECONDS.toNanos(Math.max(1, Math.min(ttl, 300))); }
    }
}
