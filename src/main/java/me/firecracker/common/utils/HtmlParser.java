/*
 * Maps a character offset in an HTML fragment to a path such as /div[2]/p[1]/div[1]/b[1], plus an
 * offset inside the element it reaches. getPath wraps the fragment, and parse splits it into
 * top-level Text and Tag items. Each Tag builds its own children and measures its length in
 * characters. generatePath sums item lengths until one covers the target, then hands the rest to
 * that item's getPath, which recurses into children and appends each step to one PathData.
 */
package me.firecracker.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class HtmlParser  {

    public static class PathData {
        public String path;
        public int offset;

        public PathData(String path, int offset) {
            this.path = path;
            this.offset = offset;
        }

        /**
         * Appends the child's steps and takes its offset, so after the walk only the innermost
         * offset remains.
         */
        public void add(PathData p) {
            path += p.path;
            offset = p.offset;
        }

        @Override
        public String toString() {
            return path+" ("+offset+")";
        }
    }

    public static PathData getPath(String body, int pos) {
        // The prefix is 24 characters, hence pos+24, and every path starts with
        // /div[2]/p[1]/div[1]. Example: body "ab<b>cd</b>", pos 6 (the d) gives
        // /div[2]/p[1]/div[1]/b[1] with offset 1 inside "cd".
        ArrayList<Item> items = parse("<div></div><div><p><div>" + body + "</div></p></div>");
        PathData path = generatePath(items, pos+24);
        return path;
    }

    /**
     * Splits off text before the first '<', then one Tag that consumes that element with its whole
     * subtree, then recurses on the rest, so the list holds only siblings.
     */
    private static ArrayList<Item> parse(String body) {
        ArrayList<Item> items = new ArrayList<Item>();
        int nextTag = body.indexOf('<');

        if (nextTag == -1) {
            items.add(new Text(body));
            return items;
        }

        if (nextTag > 0) {
            items.add(new Text(body.substring(0, nextTag)));
        }

        Tag tag = new Tag(body.substring(nextTag));
        items.add(tag);

        if (tag.length + nextTag < body.length()) {
            items.addAll(parse(body.substring(tag.length + nextTag)));
        }

        return items;
    }

    /**
     * Sibling numbers are 1-based and counted per getTag() value, with text counted under
     * "<text>". An item is chosen once its end passes toPosition. Past the last item the result is
     * null.
     */
    private static PathData generatePath(ArrayList<Item> items, int toPosition) {
        HashMap<String, Integer> counter = new HashMap<String, Integer>();
        int pos = 0;
        PathData path = null;

        for (Item item : items) {
            Integer count = counter.get(item.getTag());
            if (count == null) {
                count = 0;
            }
            counter.put(item.getTag(), count+1);

            if (item.length+pos > toPosition) {
                path = item.getPath(toPosition-pos, counter.get(item.getTag()));
                break;
            }
            else {
                pos += item.length;
            }
        }

        return path;
    }

    /**
     * length is the number of source characters the item spans, including a tag's markup and all
     * its children.
     */
    private static abstract class Item {
        public int length;
        public abstract PathData getPath(int toPosition, Integer count);
        public abstract String getTag();
    }

    private static class Text extends Item {
        public String text;

        public Text(String text) {
            this.text = text;
            length = text.length();
        }

        @Override
        public String toString() {
            return "Text:"+text+" length="+length;
        }

        @Override
        public PathData  getPath(int toPosition, Integer count) {
            return new PathData("", toPosition);
        }

        public String getTag() {
            return "<text>";
        }
    }

    private static class Tag extends Item {
        /**
         * The whole text between '<' and '>', lowercased, so attributes stay part of the path step
         * and of sibling counting.
         */
        public String tag;

        public ArrayList<Item> items = new ArrayList<Item>();

        public Tag(String body) {
            //<b>text</b>, <b />

            int endOpenTag = body.indexOf('>');
            tag = body.substring(1, endOpenTag).toLowerCase();

            // Single tag
            String name = tag.split("[\\s/]", 2)[0];
            // Self-closing syntax or a void element name ends the element at its '>'. A directly
            // following closing tag such as </br> is also consumed.
            if (body.charAt(endOpenTag-1) == '/' || Arrays.asList("area", "base", "br", "col", "embed", "hr",
                    "img", "input", "link", "meta", "param", "source", "track", "wbr").contains(name)) {
                length = endOpenTag+1;
                if (body.startsWith("</" + name + ">", length)) length += name.length()+3;
            }
            else {
                parse(body, endOpenTag+1);
            }
        }

        /**
         * Collects children until a "</" appears. The length ends at that tag's '>', whatever name
         * it carries. A child that reaches the string's end ends this element too.
         */
        private void parse(String body, int start) {
            int nextTag = body.indexOf('<', start);
            if (nextTag-start > 0) {
                items.add(new Text(body.substring(start, nextTag)));
            }

            if (body.charAt(nextTag+1) != '/') {
                Tag next = new Tag(body.substring(nextTag));
                items.add(next);
                if (next.length + nextTag == body.length()) {
                    length = body.length();
                }
                else {
                    parse(body, next.length + nextTag);
                }
            }
            else {
                length = body.indexOf('>', nextTag)+1;
            }
        }

        @Override
        public String toString() {
            String result = "Tag:<"+tag+"> length="+length;
            for (Item item : items) {
                result += "\n"+item.toString();
            }
            result += "\nTag:</"+tag+">";
            return result;
        }

        public PathData getPath(int toPosition, Integer count) {
            int pos = 0;
            HashMap<String, Integer> counter = new HashMap<String, Integer>();

            if (count == null) count = 1;
            PathData path = new PathData("/" + tag+"["+count+"]", toPosition);

            for (Item item : items) {
                Integer c = counter.get(item.getTag());
                if (c == null) {
                    c = 0;
                }
                counter.put(item.getTag(), c+1);

                // tag.length()+2 covers the '<' and '>' of the opening tag, so child positions
                // count from the start of the content.
                if (item.length + pos + tag.length()+2 > toPosition) {
                    PathData p = item.getPath(toPosition - pos - tag.length()-2, counter.get(item.getTag()));
                    // For a text child, the offset becomes relative to this element's content
                    // start rather than to the text node.
                    if (item instanceof Text) {
                        p.offset += pos;
                    }
                    path.add(p);
                    break;
                }
                else {
                    pos += item.length;
                }
            }
            return path;
        }

        @Override
        public String getTag() {
            return tag;
        }
    }
}
