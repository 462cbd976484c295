// Stand-in for Create's LogisticsManager: the links that an order is taken from, origin first.
package com.simibubi.create.content.logistics.packagerLink;

import java.util.ArrayList;
import java.util.List;

public class LogisticsManager {
    public static List<LogisticallyLinkedBehaviour> findPackagersForRequest(
            List<LogisticallyLinkedBehaviour> availableLinks, int amount) {
        List<LogisticallyLinkedBehaviour> recipientBEs = new ArrayList<>(), used = new ArrayList<>();
        for (LogisticallyLinkedBehaviour link : availableLinks)
            if (link.count > 0)
                recipientBEs.add(link);
        if (recipientBEs.isEmpty())
            return used;
        LogisticallyLinkedBehaviour origin = recipientBEs.get(0);
        used.add(origin);
        amount -= origin.count;
        for (LogisticallyLinkedBehaviour link : availableLinks)
            if (amount > 0 && link.count > 0 && link != origin) {
                used.add(link);
                amount -= link.count;
            }
        return used;
    }
}
