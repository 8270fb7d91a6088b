/*
 * Describes one server: its name, processor count, memory and free space, an enabled flag, four
 * usage figures and a first and last core. It implements Serializable so instances can travel over
 * object streams, and RemoteProxy and SourcedEntry extend it.
 */
package klaim.server;

import java.io.Serializable;

public class ServerEntry implements Serializable {
    protected String name;
    private int processors = -1;
    private long memory = -1;
    private long freeSpace = -1;
    /**
     * New entries start enabled.
     */
    private boolean enabled = true;
    /**
     * Package-private usage figures, written together by setUsage.
     */
    long totalMemory;
    long usedMemory;
    long totalCapacity;
    long freeCapacity;
    /**
     * Core range read by GenerateTask and passed to runShopTest as the first and last core.
     */
    public int firstCore;
    public int lastCore;

    ServerEntry(final String name, final int processors, final long memory, final long freeSpace) {
        this.name = name;
        this.processors = processors;
        this.memory = memory;
        this.freeSpace = freeSpace;
    }

    public String getName() {
        return name;
    }

    public int getProcessors() {
        return processors;
    }

    public void setProcessors(final int processors) {
        this.processors = processors;
    }

    public long getMemory() {
        return memory;
    }

    public void setMemory(final long memory) {
        this.memory = memory;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(final long freeSpace) {
        this.freeSpace = freeSpace;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setUsage(long totalMemory, long usedMemory, long totalCapacity, long freeCapacity) {
        this.totalMemory = totalMemory;
        this.usedMemory = usedMemory;
        this.totalCapacity = totalCapacity;
        this.freeCapacity = freeCapacity;
    }
}
