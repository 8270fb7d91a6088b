/*
 * Server entry built from a ServerNode, with its name tracking the node's current address.
 */
package klaim.server;

public class SourcedEntry extends ServerEntry {
    transient ServerNode source;

    SourcedEntry(ServerNode source) {
        super(source.getAddress(), source.getMaxProcessors(), source.getMemoryLimit(), source.getFreeSpace());
        this.source = source;
    }

    @Override
    public String getName() {
        // Source is transient, so deserialized copies keep the last stored name.
        if(source!=null) { name = source.getAddress(); }
        return super.getName();
    }

}
