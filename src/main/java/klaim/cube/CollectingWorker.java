package klaim.cube;

import java.util.List;

/**
 * Collects one shard, given by index, into its own QueryState and then merges it into the query.
 * Errors are added to the list instead of escaping the thread. If several workers share the list,
 * it must accept concurrent adds.
 */
class CollectingWorker extends Thread {
    final Cube source;
    final int index;
    final List errors;
    final CubeQuery query;

    CollectingWorker(CubeQuery query,Cube source, int index, List errors) {
        super();
        this.query = query;
        this.source = source;
        this.index = index;
        this.errors = errors;
    }

    @Override
    public void run() {
        try {
            //TODO периоды должны рулить всей этой фигней
            //TODO и все меры должны попадать на период
            //TODO также можно привязывать меры также как пользовательский слот
            QueryState state = new QueryState(source.model,query, index);
            state = query.collect(source, state, index,query.periodItemList);
            query.merge(state.slots, state.accumulators);
        } catch (Exception e) {
            errors.add(e);
        }
    }
}
