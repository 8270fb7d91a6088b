/*
 * Serializable runnable command base whose server reference is transient, so not serialized.
 */
package klaim.server.task;

import java.io.Serializable;

import klaim.server.ServerNode;

public abstract class ProxyCommand implements Serializable, Runnable {
    public transient ServerNode server;
}
