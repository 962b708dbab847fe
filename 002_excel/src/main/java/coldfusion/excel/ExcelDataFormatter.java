package coldfusion.excel;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.ss.usermodel.DateUtil;

public class ExcelDataFormatter {

    // booleans to hold the type of the outcome
    private boolean isDate = false;
    private boolean malformed = false;
    private boolean niy = false;

    // colors found per section
    private String colorPOSSNG;
    private String colorNEG;
    private String colorZERO;

    // Handlers
    private DateFormat df;
    private NumberFormat nfPOSSNG;
    private NumberFormat nfNEG;
    private NumberFormat nfZERO;


    public ExcelDataFormatter(String sformat) {
        // Both "General" and text "@" format through a default DecimalFormat; no date, negative or
        // zero section is set, so format(double) always uses nfPOSSNG here.
        if (sformat.equalsIgnoreCase("General") || sformat.equalsIgnoreCase("@")) {
            nfPOSSNG = new DecimalFormat();
        }
        else
            setupFormat(sformat + ";"); // the trailing ";" closes the last section
    }

    private void setupFormat(String sformat) {
        // the sections
        final int POSSNG = 1, NEG = 2, ZERO = 3;

        // the types
        final int TUNK = 0, TDATE = 1, TNUM = 2;

        // bools to control different states
        boolean quot = false;
        boolean square = false;
        boolean hour = false;
        boolean ampm = isAmPm(sformat);
        boolean shield = false;
        boolean end = false;

        int section = POSSNG;
        int type = TUNK;

        // Buffers to hold for JDK format and Excel format
        StringBuffer cut = new StringBuffer();
        StringBuffer sbformat = new StringBuffer();

        // convert to lowercase, that's easier to manipulate
        String low = sformat.toLowerCase();
        char ch;

        // loop through the input format
        for (int i = 0; i < sformat.length(); i++) {

            // get current char
            ch = sformat.charAt(i);

            // in case the previous char was a backslash, then treat things as literal
            if (shield) {
                if (ch == '\'') {
                    // handle the case where ' is seen
                    sbformat.append('\'');
                    sbformat.append('\'');
                }
                else {
                    // if previous was a ' then just modify the last char in the buffer
                    if (sbformat.length() > 0 && sbformat.charAt(sbformat.length() - 1) == '\'') {
                        sbformat.setCharAt(sbformat.length() - 1, ch);
                        // other wise insert a ' as well as the char
                    }
                    else {
                        sbformat.append('\'');
                        sbformat.append(ch);
                    }
                }
                // in both the cases add another '
                sbformat.append('\'');
                // reset the shield
                shield = false;
            }

            // check to see if not within quotes and square brackes
            else if ((quot || square) && ch != '"' && ch != ']')
                cut.append(ch); // accumulate the cut content

            else { // the core state machine
                ch = Character.toLowerCase(ch);
                switch (ch) {
                    case '[':
                        // initiate color group
                        cut = new StringBuffer();
                        square = true;
                        break;

                    case ']':
                        if (!square) {
                            // got a ] while not inside a square bracket
                            malformed = true;
                            break;
                        }

                        String squared = cut.toString();

                        // if single chars were found
                        if (squared.length() == 1) {

                            char tl = Character.toLowerCase(squared.charAt(0));

                            // A lone h, m or s in brackets is Excel elapsed time; it is turned
                            // into a plain date letter and flagged niy, so the output is not true
                            // elapsed time.
                            if (tl == 'h' || tl == 'm' || tl == 's') {
                                // a number type was already seen
                                if (type == TNUM) {
                                    malformed = true;
                                    break;
                                }
                                // set type to date
                                type = TDATE;
                                if (tl == 'h')
                                    sbformat.append('H');
                                else
                                    sbformat.append(tl);

                                niy = true;
                            }

                        } else { // if not a single char then catch it as a color
                            // Any longer bracket text counts as a color and is stored for the
                            // current section, upper-cased.
                            if (section == ZERO)
                                colorZERO = squared.toUpperCase();
                            else if (section == NEG)
                                colorNEG = squared.toUpperCase();
                            else
                                colorPOSSNG = squared.toUpperCase();
                        }
                        square = false;
                        break;

                    case '"':
                        if (quot)
                            sbformat.append("'" + cut + "'");
                        else
                            cut = new StringBuffer();

                        quot = !quot;
                        break;

                    case '/':
                        if (type == TNUM) {
                            niy = true;
                            int j = i;
                            // Walks back over '?' placeholders before the slash and drops the '0'
                            // each one appended, so the fraction's numerator leaves no digits
                            // behind.
                            while (j > 0 && sformat.charAt(--j) == '?')
                                sbformat.deleteCharAt(sbformat.length() - 1);

                            // Skips the denominator's '?' and digits; it reads past the end unless
                            // some other character follows, which the appended ";" provides at the
                            // end of the format.
                            while (sformat.charAt(i + 1) == '?' || Character.isDigit(sformat.charAt(i + 1)))
                                i++;

                        } else {
                            sbformat.append(ch);
                        }
                        break;

                    case '?':
                    case '0':
                        // a date type was already seen
                        if (type == TDATE) {
                            malformed = true;
                            break;
                        }
                        // set type to number
                        type = TNUM;
                        sbformat.append('0');
                        break;

                    case '#':
                        if (type == TDATE) {
                            malformed = true;
                            break;
                        }
                        // set type to number
                        type = TNUM;
                        sbformat.append('#');
                        break;

                    case 'e':
                        if (type == TDATE) {
                            malformed = true;
                            break;
                        }
                        type = TNUM;
                        // Only "E+" or "E-" maps to DecimalFormat's 'E'; the sign character is
                        // consumed and not copied.
                        if (sformat.charAt(i + 1) == '+' || sformat.charAt(i + 1) == '-') {
                            sbformat.append('E');
                            i++;
                        }
                        else
                            malformed = true;
                        break;

                    case 'y':
                        if (type == TNUM) {
                            malformed = true;
                            break;
                        }
                        // set to date
                        type = TDATE;
                        // Lookahead reads up to three characters past i; the trailing ";" keeps
                        // some of these reads in bounds, but a format that ends in "yy" can still
                        // run off the end.
                        if (low.charAt(i + 1) == 'y') {
                            if (low.charAt(i + 2) == 'y') {
                                if (low.charAt(i + 3) == 'y') {
                                    // "yyyy" advances i by three in total here and the loop adds
                                    // one, covering all four letters; "yyy" is flagged malformed
                                    // and kept as "yy".
                                    sbformat.append("yyyy");
                                    i++;
                                }
                                else {
                                    malformed = true;
                                    sbformat.append("yy");
                                }
                                i++;
                            }
                            else
                                sbformat.append("yy");
                            i++;
                        }
                        else {
                            malformed = true;
                        }
                        hour = false;
                        break;

                    // Excel's "m" means minutes right after an hour token or right before a seconds
                    // token, and months otherwise; the hour flag, set by 'h' and here before
                    // seconds, and cleared by every other date letter, picks "mm" or "MM".
                    case 'm':
                        if (type == TNUM) {
                            malformed = true;
                            break;
                        }
                        if (low.substring(i).matches("m+:s.*"))
                            hour = true;
                        // set to date
                        type = TDATE;
                        if (low.charAt(i + 1) == 'm') {
                            if (low.charAt(i + 2) == 'm') {
                                if (low.charAt(i + 3) == 'm') {
                                    sbformat.append("MMMM");
                                    i++;
                                }
                                else {
                                    sbformat.append("MMM");
                                }
                                i++;
                            }
                            else
                                sbformat.append(hour ? "mm" : "MM");
                            i++;
                        }
                        else {
                            // A single "m" becomes "m" or "M" under the same hour rule.
                            sbformat.append(hour ? "m" : "M");
                        }
                        hour = false;
                        break;

                    case 'd':
                        if (type == TNUM) {
                            malformed = true;
                            break;
                        }
                        // set to date
                        type = TDATE;
                        if (low.charAt(i + 1) == 'd') {
                            if (low.charAt(i + 2) == 'd') {
                                if (low.charAt(i + 3) == 'd') {
                                    // Three or four d's are weekday names in Excel, so they map to
                                    // "EEE" and "EEEE", not day-of-month digits.
                                    sbformat.append("EEEE");
                                    i++;
                                }
                                else {
                                    sbformat.append("EEE");
                                }
                                i++;
                            }
                            else
                                sbformat.append("dd");
                            i++;
                        }
                        else {
                            sbformat.append("d");
                        }
                        hour = false;
                        break;
                    case 'h':
                        if (type == TNUM) {
                            malformed = true;
                            break;
                        }
                        // set to date
                        type = TDATE;
                        if (low.charAt(i + 1) == 'h') {
                            // With an AM/PM marker anywhere in the format, hours are 12-hour "hh";
                            // otherwise 24-hour "HH". One or two h's give the same two-letter
                            // pattern.
                            sbformat.append(ampm ? "hh" : "HH");
                            i++;
                        }
                        else
                            sbformat.append(ampm ? "hh" : "HH");
                        hour = true;
                        break;

                    case 'a':
                        if (type == TNUM) {
                            malformed = true;
                            break;
                        }

                        // "a/p" and "am/pm" both collapse to SimpleDateFormat's single "a" marker;
                        // i skips the rest of the token.
                        if (sformat.charAt(i + 1) == '/' && low.charAt(i + 2) == 'p') {
                            sbformat.append("a");
                            i = i + 2;
                        }
                        else if (low.charAt(i + 1) == 'm' && sformat.charAt(i + 2) == '/' && low.charAt(i + 3) == 'p'
                                && low.charAt(i + 4) == 'm') {
                            sbformat.append("a");
                            i = i + 4;
                        }
                        else {
                            malformed = true;
                        }
                        hour = false;
                        break;

                    case ':':
                    case '.':
                    case '%':
                    case ',':
                    case '-':
                        sbformat.append(ch);
                        break;

                    case ';':
                        // a single section had no type
                        if (type == TUNK)
                            type = TNUM;
                        end = true;
                        break;

                    case '\\':
                        shield = true;
                        break;

                    case '_':
                        break;

                    default:
                        sbformat.append(ch);
                        break;
                }

                // if found an end then init DateFormat or NumberFormat
                if (end) {

                    // if date then create date format and exit out of the loop
                    if (type == TDATE) {
                        try {
                            df = new SimpleDateFormat(sbformat.toString());
                        } catch (IllegalArgumentException iae) {
                            df = new SimpleDateFormat();
                        }
                        isDate = true;
                        return;

                    } else if (type == TNUM) { // if number then create number format and continue

                        NumberFormat nf;
                        try {
                            nf = new DecimalFormat(sbformat.toString());
                        } catch (IllegalArgumentException iae) {
                            nf = new DecimalFormat();
                        }
                        // The JDK pattern buffer is reset so each section builds its own
                        // DecimalFormat.
                        sbformat = new StringBuffer();

                        // Number sections fill positive, negative, then zero in order; any fourth
                        // text section is never reached.
                        if (section == POSSNG) {
                            nfPOSSNG = nf;
                            section = NEG;
                        }

                        else if (section == NEG) {
                            nfNEG = nf;
                            section = ZERO;
                        }

                        else {
                            nfZERO = nf;
                            return;
                        }

                    }

                    // reinitiate to handle negative, zero, and text
                    end = false;
                }
            }
        }
    }

    private boolean isAmPm(String sformat) {
        final String f = sformat.toLowerCase();
        return f.contains("am/pm") || f.contains("a/p");
    }

    public String format(Date date) {
        if (isDate)
            return df.format(date);
        else
            return format(DateUtil.getExcelDate(date));
    }

    public String format(double excelnum) {
        return format(excelnum, false);
    }

    public String format(double excelnum, boolean use1904windowing) {
        if (isDate)
            return df.format(DateUtil.getJavaDate(excelnum, use1904windowing));

        // if a negative number is provided and a negative format is
        // available then return that formatted text for the negative number; the section shows
        // its own sign, if any, so it formats the number without one
        if (excelnum < 0.0 && nfNEG != null)
            return nfNEG.format(-excelnum);

        // same for zero if possible
        if (excelnum == 0.0 && nfZERO != null)
            return nfZERO.format(excelnum);

        // check the positive format else
        return nfPOSSNG.format(excelnum);
    }

    public boolean isDate() {
        return isDate;
    }

    public boolean isMalformed() {
        return malformed;
    }

    public boolean isNiy() {
        return niy;
    }
}
