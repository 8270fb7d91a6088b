package klaim.cube;

/**
 * Scans every fact for one row index, passing an empty column offset.
 */
class LeftIndexWorker extends Thread {
    final CubeQuery query;
    final int index;
    final Cube source;
    LeftIndexWorker(CubeQuery query,int index,Cube source) {
        super();
        this.query = query;
        this.index=index;
        this.source=source;
    }

    @Override
    public void run() {
        int[] rows = new int[]{index};
        Accumulator key = source.newKey();
        CubeCursor.ItemCursor cursor = source.cursorFor(key);
        int factIndex = -1;
        QueryState state = new QueryState(source.model,query, -1);
        //TODO сейчас слоты не раздельные, каждый запрос общий, а аккумуляторы должны быть отдельно
        //но на первом этапе можно у листовых заполнить слоты, а остальные их мерджить
        //TODO последние слои шардированности должны быть только лист
        state.slots = query.slots;
        state.accumulators = query.accumulators;
        try {
            // The scan stops at factCount or at the first fact readFact rejects.
            while (++factIndex < source.factCount() && source.readFact(key, factIndex)) {
                int[] offset=new int[0];
                query.processFact(cursor, source, state.slots, state, rows, offset);
            }
        } catch (Exception e) {
            // Unlike CollectingWorker, the failure escapes the thread, tagged with the failing
            // fact index.
            throw new RuntimeException("Exception in factIndex:" + factIndex, e);
        }
    }
}
