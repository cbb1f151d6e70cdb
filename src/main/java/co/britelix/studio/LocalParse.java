package co.britelix.studio;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalParse {

  public static class Fields {
    public String headline = "";
    public String sub = "";
    public String price = "";
    public String currency = "ج.م";   // ج.م | ريال | دولار | درهم
    public String cta = "اطلب الآن";
    public String brand = "";
    public int template = -1;
  }

  // رقم: خانة واحدة أو أكتر، ممكن فيه نقط/فواصل
  private static final String NUM = "(\\d[\\d\\.,]*\\d|\\d)";

  private static final Pattern WITH_CURRENCY = Pattern.compile(
    NUM + "\\s*(جنيه|ج\\.م|ج\\.م\\.|ريال|دولار|درهم|\\$|EGP|SAR|AED)",
    Pattern.CASE_INSENSITIVE
  );

  private static final Pattern AFTER_WORD = Pattern.compile(
    "(?:السعر|سعر|بسعر|بـ|فقط|بس)\\s*" + NUM
  );

  private static final Pattern ANY_NUM = Pattern.compile(NUM);
  // وحدات/صفات بتيجي بعد الرقم لأنه مش سعر (قطعة، حبة، عدد، لتر، متر...)
  private static final Pattern UNIT_AFTER = Pattern.compile(
    "\\s*(قطعة|قطعه|حبة|حبه|عدد|لتر|متر|سم|مم|وات|كيلو|جرام|جرام|بوصة|شهر|سنة|سنه|لون|سرعة)"
  );
  // رقم بعد عدد زي "3 × 20" أو "2 في 50"
  private static final Pattern UNIT_BEFORE = Pattern.compile(
    "(\\d+)\\s*(?:x|×|فى|في)\\s*" + NUM
  );

  /**
   * Currency words are checked in a fixed order, so a message naming several gets the first one
   * listed. With none, the field keeps its "ج.م" default.
   */
  public static Fields parse(String message) {
    Fields r = new Fields();

    message = message == null ? "" : message.trim();
    // clean up nbsp that breaks matching
    message = message.replace("\u00a0", " ");
    if (message.length() == 0) return r;

    String lower = message.toLowerCase();

    // currency hint
    if (lower.contains("ريال")) r.currency = "ريال";
    else if (lower.contains("دولار") || lower.contains("$")) r.currency = "دولار";
    else if (lower.contains("درهم")) r.currency = "درهم";
    else if (lower.contains("جنيه") || lower.contains("ج.م")) r.currency = "ج.م";

    // find price
    String priceStr = findPrice(message);
    r.price = priceStr;

    // split into lines
    List<String> lines = new ArrayList<String>();
    String[] split = message.split("\\r?\\n");
    boolean priceStripped = false;
    // the price as a whole number, not its digits inside a longer one (e.g. a model number)
    Pattern priceTok = Pattern.compile("(?<!\\d[.,]?)" + Pattern.quote(priceStr) + "(?![.,]?\\d)");
    for (String line : split) {
      String t = line.trim();
      Matcher pm = priceTok.matcher(t);
      // remove price token cleanly so it doesn't bleed into headline
      if (!priceStripped && priceStr.length() > 0 && pm.find()) {
        int idx = pm.start();
        String before = t.substring(0, idx);
        String after  = t.substring(idx + priceStr.length());
        t = (before + " " + after).trim();
        // clean connector words left dangling around the price
        t = t.replaceAll("^(السعر|سعر|بسعر|بـ|فقط|بس)\\s*", "");
        t = t.replaceAll("(جنيه|ج\\.م\\.?|ريال|دولار|درهم|سعودي|مصري|إماراتي|EGP|SAR|AED|\\$)", " ");
        t = t.replaceAll("(^|\\s)(السعر|سعر|بسعر|بـ|فقط|بس)(\\s|$)", " ");
        t = t.replaceAll("\\s{2,}", " ").replaceAll("(\\s*[،,]\\s*)+", "، ").replaceAll("[\\s،,]+$", "").trim();
        priceStripped = true;
      }
      // Lines of 2 characters or fewer are dropped. If none remain, the whole message is the
      // headline source.
      if (t.length() > 2) lines.add(t);
    }
    if (lines.isEmpty()) lines.add(message);

    // HEADLINE = أول جملة أو أول ~44 حرف
    String head = lines.get(0);
    // لو الجملة الأولى فيها فاصلة، خد الجزء لحد أول فاصلة كـ headline
    String[] hp = head.split("\\s*[،,\\.\\-]\\s*");
    if (hp.length > 1 && hp[0].trim().length() >= 6 && hp[0].trim().length() <= 44) {
      String first = hp[0].trim();
      // الباقي يتحط كسطر تاني (مرشح للـ sub)
      String rest = head.substring(Math.min(head.length(), first.length())).trim().replaceAll("^[،,\\.\\-]+\\s*", "").trim();
      if (rest.length() > 0) lines.add(1, rest);
      head = first;
    }
    String spill;
    if (head.length() > 44) {
      // Cuts at the last space at or before 44. With no space, or one before index 14, it cuts at
      // 44. Example: a 60-char head with its last such space at 40 gives a 40-char headline and a
      // 20-char spill.
      int cut = head.lastIndexOf(' ', 44);
      if (cut < 14) cut = 44;
      // الزيادة بتتنقل للـ sub
      spill = head.substring(cut).trim();
      head = head.substring(0, cut).trim();
    } else spill = "";
    head = head.replaceAll("[\\s،,.!؛;:]+$", "").trim();   // ما تنتهيش بفاصلة ولا علامة
    r.headline = head.length() == 0 ? "عرض خاص" : head;

    // SUB = الزيادة من الـ headline، وإلا السطر التاني
    if (spill.length() > 0) r.sub = spill;
    else if (lines.size() > 1) r.sub = lines.get(1);

    // الـ sub مش لازم يكون أطول من 70 حرف
    if (r.sub.length() > 70) {
      int cut2 = r.sub.lastIndexOf(' ', 70);
      // Same rule for sub at 70, with a hard cut when the last space is at 20 or earlier.
      r.sub = r.sub.substring(0, cut2 > 20 ? cut2 : 70).trim();
    }
    r.sub = r.sub.replaceAll("[\\s،,.!؛;:]+$", "").trim();
    if (r.headline.length() > 90) r.headline = r.headline.substring(0, 90).trim();

    return r;
  }

  /**
   * Three tiers in order: number before a currency word, number after a price keyword, then the
   * largest plausible number.
   */
  private static String findPrice(String message) {
    // 1) number + currency word
    Matcher m = WITH_CURRENCY.matcher(message);
    while (m.find()) {
      if (isPriceInRange(m.group(1))) return m.group(1);
    }
    // 2) number after price keyword
    m = AFTER_WORD.matcher(message);
    while (m.find()) {
      if (isPriceInRange(m.group(1))) return m.group(1);
    }
    // 3) اختر أكبر رقم مش جنب كلمة وحدة (قطعة/حبة/لتر...) ومش بعد x/×/في
    double best = -1;
    String bestPrice = null;
    m = ANY_NUM.matcher(message);
    while (m.find()) {
      String raw = m.group(1);
      if (!isPriceInRange(raw)) continue;
      int afterEnd = m.end();
      // A unit word within 8 characters after the number, or x/×/في within 6 before it, marks a
      // count, e.g. the 20 in "3 × 20".
      String after = message.substring(afterEnd, Math.min(message.length(), afterEnd + 8));
      // شوف لو بعد الرقم كلمة وحدة/ صفة -> ده مش سعر
      if (UNIT_AFTER.matcher(after).lookingAt()) continue;
      // شوف لو الرقم ده بعد "x/×" أو "فى/في" -> يبقى عدد حاجة مش سعر
      int beforeStart = m.start();
      String beforeStr = message.substring(Math.max(0, beforeStart - 6), beforeStart);
      if (beforeStr.matches(".*(x|×|فى|في)\\s*")) continue;
      // Commas are treated as thousands separators and dots as decimals: "1,250" is 1250, "1.250"
      // is 1.25.
      double v = Double.parseDouble(raw.replace(",", ""));
      if (v > best) { best = v; bestPrice = raw; }
    }
    return bestPrice != null ? bestPrice : "";
  }

  private static boolean isPriceInRange(String s) {
    try {
      double v = Double.parseDouble(s.replace(",", ""));
      // Accepts 5 to 1,000,000 inclusive; strings like "1.2.3" fail to parse and are rejected.
      return v >= 5 && v <= 1000000;
    } catch (Exception e) {
      return false;
    }
  }
}
