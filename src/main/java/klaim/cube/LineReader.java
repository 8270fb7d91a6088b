/*
 * Yields text line by line: each line is trimmed, blank lines are skipped, following "|" lines are
 * joined onto the current one, and null comes after the last line.
 */
package klaim.cube;

class LineReader {
    String[] lines;
    int p;

    LineReader(String source) {
        lines = source.split("\n");
    }

    String next() {
        if (lines.length <= p) return null;
        String result = lines[p++].trim();
        if (result == null || result.isEmpty()) return next();
        // lines starting with "|" continue the previous line
        while (p < lines.length && lines[p].trim().startsWith("|"))
            result = result + lines[p++].trim().substring(1);
        return result;
    }
}
