// Stand-in for Create's stock link: its priority, how many of the item it sees, and a name.
package com.simibubi.create.content.logistics.packagerLink;

public class LogisticallyLinkedBehaviour {
    public int redstonePower;
    public final int count;
    private final String name;

    public LogisticallyLinkedBehaviour(String name, int redstonePower, int count) {
        this.name = name;
        this.redstonePower = redstonePower;
        this.count = count;
    }

    public String toString() {
        return name;
    }
}
