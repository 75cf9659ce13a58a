// Stand-in for Minecraft's Component (chat text: contents, style, siblings).
package net.minecraft.network.chat;

import java.util.List;

public interface Component extends FormattedText {
    Style m_7383_();

    List<Component> m_7360_();

    MutableComponent m_6881_();

    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null); }

    static MutableComponent m_237115_(String key) { return new MutableComponent(null, key); }

    static MutableComponent m_237119_() { return new MutableComponent("", null); }

    class Serializer {
        /**
         * Writes only the text or translate key, bold, color, font and extra; Minecraft also
         * writes the other style fields, events and translation arguments.
         */
        public static String m_130703_(Component component) {
            StringBuilder sb = new StringBuilder("{");
            MutableComponent m = (MutableComponent) component;
            if (m.key() != null) sb.append("\"translate\":").append(quote(m.key()));
            else sb.append("\"text\":").append(quote(m.text()));
            Style s = m.m_7383_();
            if (s.bold() != null) sb.append(",\"bold\":").append(s.bold());
            if (s.color() != null) sb.append(",\"color\":").append(quote(s.color()));
            if (s.font() != null) sb.append(",\"font\":").append(quote(s.font().toString()));
            if (!m.m_7360_().isEmpty()) {
                sb.append(",\"extra\":[");
                for (int i = 0; i < m.m_7360_().size(); i++) sb.append(i > 0 ? "," : "").append(m_130703_(m.m_7360_().get(i)));
                sb.append(']');
            }
            return sb.append('}').toString();
        }

        /**
         * A JSON array becomes literal text of the parsed list, whereas Minecraft takes its first
         * element and appends the rest as siblings.
         */
        public static MutableComponent m_130701_(String json) {
            if (json == null) return null;
            int[] at = {0};
            Object value = parse(json.trim(), at);
            return value instanceof String text ? m_237113_(text) : fromMap(value);
        }

        @SuppressWarnings("unchecked")
        private static MutableComponent fromMap(Object value) {
            if (!(value instanceof java.util.Map<?, ?> raw)) return m_237113_(String.valueOf(value));
            java.util.Map<String, Object> map = (java.util.Map<String, Object>) raw;
            MutableComponent c = map.containsKey("translate") ? m_237115_((String) map.get("translate"))
                : m_237113_(String.valueOf(map.getOrDefault("text", "")));
            Style style = Style.f_131099_;
            if (map.get("bold") instanceof Boolean b) style = style.m_131136_(b);
            if (map.get("color") instanceof String color) style = style.withColorName(color);
            if (map.get("font") instanceof String font) style = style.m_131150_(new net.minecraft.resources.ResourceLocation(font));
            c.m_6270_(style);
            if (map.get("extra") instanceof List<?> extra) for (Object e : extra) c.m_7220_(e instanceof String t ? m_237113_(t) : fromMap(e));
            return c;
        }

        private static Object parse(String s, int[] at) {
            while (Character.isWhitespace(s.charAt(at[0]))) at[0]++;
            char ch = s.charAt(at[0]);
            if (ch == '"') {
                StringBuilder sb = new StringBuilder();
                for (at[0]++; s.charAt(at[0]) != '"'; at[0]++) {
                    char c = s.charAt(at[0]);
                    if (c == '\\') {
                        char n = s.charAt(++at[0]);
                        if (n == 'u') { sb.append((char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16)); at[0] += 4; }
                        else sb.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
                    } else sb.append(c);
                }
                at[0]++;
                return sb.toString();
            }
            if (ch == '{' || ch == '[') {
                java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
                List<Object> list = new java.util.ArrayList<>();
                at[0]++;
                while (true) {
                    while (Character.isWhitespace(s.charAt(at[0])) || s.charAt(at[0]) == ',') at[0]++;
                    if (s.charAt(at[0]) == (ch == '{' ? '}' : ']')) { at[0]++; return ch == '{' ? map : list; }
                    if (ch == '[') { list.add(parse(s, at)); continue; }
                    String key = (String) parse(s, at);
                    while (s.charAt(at[0]) != ':') at[0]++;
                    at[0]++;
                    map.put(key, parse(s, at));
                }
            }
            int start = at[0];
            while (at[0] < s.length() && ",}] \n".indexOf(s.charAt(at[0])) < 0) at[0]++;
            String word = s.substring(start, at[0]);
            return word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : word;
        }

        private static String quote(String s) {
            return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
        }
    }
}
