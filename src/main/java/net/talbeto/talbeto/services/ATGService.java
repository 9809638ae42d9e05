package net.talbeto.talbeto.services;

import java.net.MalformedURLException;
import java.net.URL;

public class ATGService {

    /**
     * Display casing is kept here; matching lower-cases each entry, so case in this list never
     * affects a match.
     */
    private static final String[] domains = {
        "BidSpotter.com",
        "BidSpotter.co.uk",
        "TalbeTo.NET",
        "i-bidder.com",
        "LiveAuctioneers.com",
        "Lot-tissimo.com",
        "Proxibid.com",
        "The-Saleroom.com"
    };

    public static String getFormattedDomainFromHost(String host) {
        String formattedHost = getFormattedHostFrom(host);
        int indexForDomain = getDomainIndexFor(formattedHost);
        String domain = indexForDomain == -1 ? "Seller's Website" : domains[indexForDomain];
        return domain;
    }

    public static boolean isAtgUrl(String saleAuctionUrl) {
        boolean isAtgUrl = false;
        URL url;
        try {
            url = new URL(saleAuctionUrl);
            String host = url.getHost();
            String formattedHost = getFormattedHostFrom(host);
            int indexForDomain = getDomainIndexFor(formattedHost);
            isAtgUrl = indexForDomain != -1;
        }
        catch (MalformedURLException e) { }
        return isAtgUrl;
    }

    private static String getFormattedHostFrom(String host) {
        return host.replace("www.", "")
                .toLowerCase();
    }

    private static int getDomainIndexFor(String host) {
        int foundIndex = -1;
        // Returns the first matching index; for example "the-saleroom.com" gives 7.
        for (int i = 0; i < domains.length; i++) {
            if (domains[i].toLowerCase()
                    .equals(host)) {
                foundIndex = i;
                break;
            }
        }
        return foundIndex;
    }
}
