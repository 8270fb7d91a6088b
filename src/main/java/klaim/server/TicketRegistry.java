/*
 * Issues a random long token per login and checks it later; a new ticket for a login replaces the
 * earlier one, so only the latest token passes.
 */
package klaim.server;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TicketRegistry {

    Map<String, Ticket> tickets = new ConcurrentHashMap<>();

    SecureRandom random = new SecureRandom();


    /**
     * The lock is held during the 100 ms sleep, so all callers together get at most about ten
     * tickets per second.
     */
    public synchronized long createTicket(String login) {

        Ticket t = new Ticket(login);
        tickets.put(login, t);

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }

        return t.token;
    }


    public boolean checkTicket(String login, long token) {

        Ticket ticket = tickets.get(login);
        // Fails for an unknown login or a different token; createdAt is not consulted.
        return ticket != null && ticket.token == token;
    }

    class Ticket {

        long token;
        String key;

        long createdAt;

        Ticket(String key) {

            this.key = key;
            this.createdAt = System.currentTimeMillis();

            this.token = random.nextLong();
        }
    }
}
