/*
 * Parses a small markup into a flat list of styled text runs. A backslash starts a command:
 * textcolor and textdecoration take a braced value, and textb, texti, textsup and textsub take
 * none. A following brace group holds the text the command styles, a backslash escapes braces and
 * backslashes, and each newline becomes a line-break segment. tokenize cuts the characters into
 * tokens, parse uses a stack to attach each closed group to the command before it, and each
 * segment then collects its ancestors' styles, innermost first. Segments point into the input by
 * character offsets.
 */
package com.seldanix.forge.Base;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class RichText {
    /**
     * Pushed for every '{' and recognised by identity when the matching '}' unwinds the stack; as
     * a plain TextSegment its style type is 0, so it never counts as a command.
     */
    private static TextSegment openMarker = new TextSegment();

    public static class StyleTag {
        /**
         * 0 marks plain text; commands set 1 textcolor, 2 textb, 3 texti, 4 textdecoration, 5
         * textsup, 6 textsub.
         */
        int type;
        String value = ""; // textcolor color
    }

    public static class Node {
        Node parent;
        StyleTag style = new StyleTag();
        List<Node> children = new ArrayList<>();
    }

    public static class TextSegment extends Node{
        /**
         * Half-open character range into the parsed string; line-break segments leave both at 0.
         */
        int start;
        int end;
        List<StyleTag> styles = new ArrayList<>();
        boolean lineBreak = false;
    }

    private static class Token {
        int type; // 0: txt;  1 bs + cmd; 2 \n; 3 {;  4 }
        int start;
        int end;

        public Token(int type, int start, int end) {
            this.type = type;
            this.start = start;
            this.end = end;
        }
    }


    @SuppressWarnings("serial")
    public static class ParseException extends Exception {
        ParseException(String s) {
            super(s);
        }
    }

    /**
     * Splits the input into tokens, then drops space-only text tokens that sit between two brace
     * tokens, such as the gap in '} {'.
     */
    private static List<Token> tokenize(char[] list) throws ParseException {
        List<Token> tokens = new ArrayList<>();
        int s = 0;
        while(s < list.length) {
            Token t;
            // escaping
            if (list[s] == '\\') {
                if(s < list.length-1) {
                    if(list[s+1] == '\\' || list[s+1] == '{' || list[s+1] == '}') {
                        // An escaped backslash or brace becomes a one-character text token
                        // pointing at the escaped character.
                        t = new Token(0, s + 1, s + 2);
                        s += 2;
                    } else {
                        int e = s + 1;
                        // command name ends after its last non-space char; scanning goes on to '{' or '}'
                        int cmdEnd = e;
                        boolean lastIsChar = false;
                        // Scanning stops only at a brace or the end of input, so everything
                        // between, newlines included, lands in the command. Leading spaces stay in
                        // the name, and inner spaces count once a later non-space follows, so
                        // '\textb {' names textb but '\textb x{' names 'textb x'.
                        while (e < list.length && list[e] != '{' && list[e] != '}') {
                            if(list[e] != ' ') {
                                lastIsChar = true;
                            }
                            if(list[e] == ' ' && lastIsChar) {
                                e ++;
                                continue;
                            }
                            e ++;
                            cmdEnd = e;
                        }
                        t = new Token(1, s + 1, cmdEnd);
                        s = e;
                    }
                } else {
                    throw new ParseException("backslash at end.");
                }
            // control token
            } else if(list[s] == '{') {
                t =  new Token(3, 0, 0);
                s++;
            } else if(list[s] == '}') {
                t =  new Token(4, 0, 0);
                s++;
            } else if(list[s] == '\n') {
                t =  new Token(2, 0, 0);
                s++;
            } else {
                int e = s;
                // text token
                while (e < list.length && list[e] != '\\' && list[e] != '{' && list[e] != '}' && list[e] != '\n' ) {
                    e++;
                }
                t = new Token(0, s, e);
                s = e;
            }
            tokens.add(t);
        }
        // Walking backwards keeps the indices of tokens not yet checked stable as removals happen;
        // the first and last tokens are never removed since both neighbours are needed.
        for(int i = tokens.size() - 1; i >= 0; i --) {
            Token t = tokens.get(i);
            if(t.type == 0) {
                boolean allSpace = true;
                for(int c = t.start; c < t.end; c++) {
                    if(list[c] != ' ') {
                        allSpace = false;
                        break;
                    }
                }
                if(allSpace) {
                    if(i>0 && i<tokens.size()-1) {
                        if((tokens.get(i-1).type == 3 || tokens.get(i-1).type == 4) &&
                            (tokens.get(i+1).type == 4 || tokens.get(i+1).type == 3)) {
                            tokens.remove(i);
                        }
                    }
                }
            }
        }
        return tokens;
    }

    /**
     * Returns null, not an empty list, for null or empty input; throws ParseException on a stray
     * '}', a group with no command before it, an unknown command, or a malformed textcolor or
     * textdecoration value.
     */
    public static List<TextSegment> parse(String text) throws ParseException{
        if(text == null || text.isEmpty()) {
            return null;
        }

        char[] chars = text.toCharArray();
        List<Token> tokens = tokenize(chars);
        Stack<Node> stack = new Stack<>();
        List<TextSegment> segs = new ArrayList<>();
        for(int i = 0; i< tokens.size(); i ++) {
            Token t = tokens.get(i);

            if(t.type == 0) { // plain text
                TextSegment seg = new TextSegment();
                segs.add(seg);
                seg.start = t.start;
                seg.end = t.end;
                seg.style.type = 0;
                // Text segments also go on the stack so a closing brace can collect them as
                // children.
                stack.push(seg);
            } else if(t.type == 3) {
                stack.push(openMarker);
            } else if(t.type == 4) {
                if(stack.size() <= 0) {
                    throw new ParseException("extra }");
                } else {
                    // Popping into r reverses the group's nodes, and popping r again restores
                    // their order as they become children.
                    Stack<Node> r = new Stack<>();
                    do {
                        Node node = stack.pop();
                        if (node == openMarker) {
                            break;
                        }
                        r.push(node);
                    } while(stack.size() > 0);
                    // Reaching the bottom means no '{' was open or nothing came before it, and a
                    // plain segment or another open marker under the group also fails, so 'a{b}'
                    // and '{{x}}' throw. The command stays on the stack, so a further group right
                    // after it, as in '\textb{a}{b}', also attaches to it.
                    if(stack.size() <= 0) {
                        throw new ParseException("lack of function");
                    }
                    Node fun = stack.get(stack.size() - 1);
                    if(fun.style.type == 0) {
                        throw new ParseException("lack of function");
                    }
                    while(r.size() > 0) {
                        Node c = r.pop();
                        fun.children.add(c);
                        c.parent = fun;
                    }
                }
            } else if(t.type == 1) { // control
                String cmd = new String(chars, t.start, t.end - t.start);
                Node fun = new Node();
                switch (cmd) {
                    case "textcolor":
                        fun.style.type = 1;
                        // The value must be exactly the next three tokens '{', text, '}', and they
                        // are consumed here so the text never becomes a segment;
                        // '\textcolor{red}{hi}' stores red and leaves '{hi}' as the styled group.
                        if(i < tokens.size() - 3) {
                            Token star = tokens.get(i + 1);
                            Token body = tokens.get(i + 2);
                            Token end = tokens.get(i + 3);
                            i += 3; // skip the  '{body}'
                            if(star.type == 3 && body.type == 0 && end.type == 4) {
                                fun.style.value = new String(chars, body.start, body.end - body.start);
                            } else {
                                throw new ParseException("textcolor param format error.");
                            }
                        } else {
                            throw new ParseException("textcolor param format error.");
                        }
                        break;
                    case "textb":
                        fun.style.type = 2;
                        break;
                    case "texti":
                        fun.style.type = 3;
                        break;
                    case "textdecoration":
                        // Same three-token value rule as textcolor, with the type set only once
                        // the tokens are known to exist.
                        if(i < tokens.size() - 3) {
                            fun.style.type = 4;
                            Token star = tokens.get(i + 1);
                            Token body = tokens.get(i + 2);
                            Token end = tokens.get(i + 3);
                            i += 3; // skip the  '{body}'
                            if(star.type == 3 && body.type == 0 && end.type == 4) {
                                fun.style.value = new String(chars, body.start, body.end - body.start);
                            } else {
                                throw new ParseException("textdecoration param format error.");
                            }
                        } else {
                            throw new ParseException("textdecoration param format error.");
                        }
                        break;
                    case "textsup":
                        fun.style.type = 5;
                        break;
                    case "textsub":
                        fun.style.type = 6;
                        break;
                    default:
                        throw new ParseException("undefined style type: " + cmd);
                }
                // Commands are pushed without becoming segments; one never followed by a group
                // keeps no children and styles nothing.
                stack.push(fun);
            } else if(t.type == 2) { // line feed
                {
                    // Line breaks are listed but never pushed, so they gain no parent and carry no
                    // styles even inside a group.
                    TextSegment seg = new TextSegment();
                    segs.add(seg);
                    seg.lineBreak = true;
                }
            }
        }
        // Walks each segment's parent chain, so '\textb{\textcolor{red}{hi}}' gives hi the styles
        // textcolor red then textb, while top-level text gets an empty list.
        for(TextSegment seg: segs) {
            Node parent = seg.parent;
            while(parent != null) {
                seg.styles.add(parent.style);
                parent = parent.parent;
            }
        }
        return segs;
    }
}
