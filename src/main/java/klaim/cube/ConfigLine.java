/*
 * Splits one configuration line into an optional owner, a name with optional alias and suffix, an
 * expression, an optional value after ":=" and an optional source after "<<" written as type:name.
 * Blank lines and lines starting with "//" give null, and any failure is rethrown as an Exception
 * holding the line.
 */
package klaim.cube;

class ConfigLine {
    String raw;
    String owner;
    String name;
    String alias;
    /**
     * Stored with a leading ", " when a "#" part is present, so "#k" gives ", k"; otherwise it
     * stays empty.
     */
    String suffix = "";
    String expression;
    String value;
    String sourceType;
    String sourceName;

    static ConfigLine parse(String l) throws Exception {
        try {
            l = l.trim();
            if (l.isEmpty()) return null;
            if (l.startsWith("//")) return null;
            ConfigLine result = new ConfigLine();
            result.raw = l;
            while (l.contains("\t\t")) l = l.replace("\t\t", "\t");
            l = l.replace("\t", " ");
            int valueFrom = 0;
            int expressionTo = l.indexOf(":");
            int sourceFrom = l.indexOf("<<");
            if (expressionTo < 0 && sourceFrom < 0)
                throw new Exception("Некорректная строка " + l);
            if (sourceFrom >= 0)
                if (expressionTo > sourceFrom) expressionTo = sourceFrom;
            if (expressionTo > 0) {
                String name = l.substring(0, expressionTo).trim();
                while (name.contains("  "))
                    name = name.replace("  ", " ");
                name = name
                        .replace(" @ ", "@")
                        .replace(" @", "@")
                        .replace("@ ", "@");
                // The last space separates owner from name, but only when the first space is past
                // index 1; "Org Revenue@rev#k" gives owner "Org" and name "Revenue@rev#k".
                if (name.indexOf(" ") > 1) {
                    int fsp = name.lastIndexOf(" ");
                    result.owner = name.substring(0, fsp);
                    name = name.substring(fsp + 1);
                }
                int aliasFrom = name.indexOf("@");
                if (aliasFrom < 0) {
                    int suffixFrom = name.indexOf("#");
                    if (suffixFrom < 0) result.name = name;
                    else {
                        result.name = name.substring(0, suffixFrom);
                        result.suffix = ", " + name.substring(suffixFrom + 1);
                    }
                } else {
                    result.name = name.substring(0, aliasFrom);
                    result.alias = name.substring(aliasFrom + 1);
                    int suffixFrom = result.alias.indexOf("#");
                    // Continuing the example, alias "rev#k" becomes "rev" with suffix ", k"; a "#"
                    // at the very start of the alias stays in the alias.
                    if (suffixFrom > 0) {
                        result.suffix = ", " + result.alias.substring(suffixFrom + 1);
                        result.alias = result.alias.substring(0, suffixFrom);
                    }
                }
            }
            // From here l starts at the ":" or "<<"; valueFrom is the index of ":=" in l, or 0
            // when absent, because the search skips the first character and then adds 1 back.
            l = l.substring(expressionTo);
            valueFrom = l.substring(1).indexOf(":=") + 1;
            sourceFrom = l.indexOf("<<", valueFrom);
            int from = valueFrom;
            if (from < 1) from = sourceFrom;
            if (from < 0) {
                if (sourceFrom != 0) result.expression = l.substring(1).trim();
            } else {
                if (expressionTo > 0 && sourceFrom != 0)
                    result.expression = l.substring(1).substring(0, from - 1).trim();
                if (valueFrom > 0) {
                    if (sourceFrom < 0)
                        result.value = l.substring(1).substring(valueFrom + 1).trim();
                    else
                        result.value = l.substring(1).substring(valueFrom + 1, sourceFrom - 1).trim();
                }
                if (sourceFrom >= 0) {
                    int sourceTo = l.indexOf(":", sourceFrom);
                    if (sourceTo < 0) throw new Exception("Не указан тип источника");
                    result.sourceType = l.substring(sourceFrom + 2, sourceTo).trim();
                    result.sourceName = l.substring(sourceTo + 1).trim();
                }
            }
            if (result.expression == null) result.expression = "";
            return result;
        } catch (Throwable ex) {
            throw new Exception("Некорректная строка "+l, ex);
        }
    }

}
