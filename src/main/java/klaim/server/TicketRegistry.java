package klaim.server;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TicketRegistry {

    Map<String, Ticket> tickets = new ConcurrentHashMap<>();

    SecureRandom random = new SecureRandom();


    public synchronized long createTicket(String cubeName) {

        Ticket t = new Ticket(cubeName);
        tickets.put(cubeName, t);

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }

        return t.token;
    }


    public boolean checkTicket(String cubeName, long token) {

        Ticket ticket = tickets.get(cubeName);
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
