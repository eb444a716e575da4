package replacement;

import net.alvotec.Packet;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Part of the replacement server: a market's security code table (quote line), made from the data file's
 * quotes of that market, with its MD5 checksum; the rows are left out when the client's checksum is current.
 */
class CodeTableDesk {

    static Packet table(ReplacementServer.Data data, Packet req) {
        String market = req.get(Packet.F_MARKET);
        List<ReplacementServer.Quote> quotes = new ArrayList<>();
        for (ReplacementServer.Quote q : data.quotes) {
            if (String.valueOf(q.market).equals(market)) quotes.add(q);
        }
        quotes.sort(Comparator.comparing(q -> q.code));
        StringBuilder text = new StringBuilder();
        for (ReplacementServer.Quote q : quotes) {
            text.append(q.code).append('|').append(q.name).append('|').append(q.zqlb).append('|').append(q.realName).append('\n');
        }
        String md5 = md5(text.toString());
        Packet reply = req.reply(Packet.FORM_HQ).put(Packet.F_MARKET, market).put(Packet.F_MD5, md5);
        if (md5.equals(req.get(Packet.F_MD5))) return reply;
        for (ReplacementServer.Quote q : quotes) {
            reply.row().put(Packet.F_ZQDM, q.code).put(Packet.F_HY_NAME, q.name).put(Packet.F_ZQLB, q.zqlb);
            if (q.realName != null) reply.put(Packet.F_REAL_NAME, q.realName);
        }
        return reply;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
