package io.github.evvelio.stocklinkpriorityfix.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBehaviour;
import com.simibubi.create.content.logistics.packagerLink.LogisticsManager;

import io.github.evvelio.stocklinkpriorityfix.StockLinkPriorityFix;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Makes the stock link's redstone priority count when an order picks its origin.
 *
 * <p>The visible inventories are taken lowest priority first, and among links of equal priority
 * one is picked at random. {@code require = 0} makes a Create version without a matching
 * injection point drop this rather than fail.
 */
@Mixin(value = LogisticsManager.class, remap = false)
public abstract class LogisticsManagerMixin {

    @Unique
    private static final Comparator<Object> stock_link_priority_fix$byPriority = Comparator
            .comparingInt(link -> ((LogisticallyLinkedBehaviour) link).redstonePower);

    /**
     * The choice of origin: instead of the requested element, take the lowest-priority link and,
     * among equals, a random one. Lists with fewer than two entries use the original read.
     */
    @WrapOperation(method = "findPackagersForRequest", require = 0,
            at = @At(value = "INVOKE", target = "Ljava/util/List;get(I)Ljava/lang/Object;", ordinal = 0))
    private static Object stock_link_priority_fix$pickInGroup(List<Object> recipientBEs, int index,
            Operation<Object> originalGet) {
        // An empty or single-element list goes through the original read, so its index and bounds
        // behaviour is unchanged.
        if (!StockLinkPriorityFix.enabled || recipientBEs.size() < 2)
            return originalGet.call(recipientBEs, index);

        // Example: powers 3, 1, 1 give best 1 and a group of two, each chosen with probability one
        // half.
        int best = Integer.MAX_VALUE;
        for (Object o : recipientBEs)
            best = Math.min(best, ((LogisticallyLinkedBehaviour) o).redstonePower);

        List<Object> top = new ArrayList<>();
        for (Object o : recipientBEs)
            if (((LogisticallyLinkedBehaviour) o).redstonePower == best)
                top.add(o);
        // The group always has at least one entry, since best is taken from the same list.
        return top.get(ThreadLocalRandom.current().nextInt(top.size()));
    }

    /**
     * Sorts the available links lowest priority first before they are iterated; links of equal
     * priority keep their existing order.
     */
    @WrapOperation(method = "findPackagersForRequest", require = 0,
            at = @At(value = "INVOKE", target = "Ljava/util/List;iterator()Ljava/util/Iterator;", ordinal = 1))
    private static Iterator<Object> stock_link_priority_fix$sortByPriority(List<Object> availableLinks,
            Operation<Iterator<Object>> originalIterator) {
        // Sorts the caller's list in place, so the new order remains after iteration; the list
        // must support sort.
        if (StockLinkPriorityFix.enabled)
            availableLinks.sort(stock_link_priority_fix$byPriority);
        return originalIterator.call(availableLinks);
    }
}
