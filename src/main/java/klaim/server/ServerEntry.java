package klaim.server;

import java.io.Serializable;

public class ServerEntry implements Serializable {
    protected String name;
    private int depth = -1;
    private long startTime = -1;
    private long endTime = -1;
    private boolean enabled = true;
    long minX;
    long minY;
    long maxX;
    long maxY;
    public int width;
    public int height;

    ServerEntry(final String name, final int depth, final long startTime, final long endTime) {
        this.name = name;
        this.depth = depth;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getName() {
        return name;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(final int depth) {
        this.depth = depth;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(final long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(final long endTime) {
        this.endTime = endTime;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setBounds(long minX, long minY, long maxX, long maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }
}
