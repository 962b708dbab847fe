/*
 * Builds a report of the available printers and of what one named print service supports, using
 * the doc flavor of a PrintBase created with "pdf". getInfo walks each supported attribute
 * category of the service, reads its supported values and default, and passes them to
 * addSupportedAttributeValue. That method maps known Java Print Service types onto short keys in
 * one shared result Struct. Defaults collect in a nested "defaults" Struct through
 * setDefaultValue, and supported values become comma-separated strings or, for media, a nested
 * Struct. The printable-area step reads the "paper" entry written by an earlier category, so the
 * outcome depends on the order in which categories are visited.
 */
package coldfusion.print;

import coldfusion.log.CFLogs;
import coldfusion.runtime.Array;
import coldfusion.runtime.ArrayUtil;
import coldfusion.runtime.Struct;

import jakarta.servlet.jsp.PageContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.print.PrintService;
import javax.print.attribute.Attribute;
import javax.print.attribute.PrintRequestAttribute;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.CopiesSupported;
import javax.print.attribute.standard.Destination;
import javax.print.attribute.standard.Fidelity;
import javax.print.attribute.standard.Finishings;
import javax.print.attribute.standard.JobHoldUntil;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.JobPriority;
import javax.print.attribute.standard.JobSheets;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.NumberUp;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.PresentationDirection;
import javax.print.attribute.standard.PrintQuality;
import javax.print.attribute.standard.PrinterResolution;
import javax.print.attribute.standard.RequestingUserName;
import javax.print.attribute.standard.SheetCollate;
import javax.print.attribute.standard.Sides;

public class PrinterInfo {
    /**
     * Set to null by the constructor; the static getDefaultPrinter below does its own lookup and
     * never reads this field.
     */
    String defaultPrinter;
    private static final String INCH_DISPLAY_STR = "in";
    private static final String MM_DISPLAY_STR = "mm";

    PrinterInfo() {
        this.defaultPrinter = null;
    }

    /**
     * Compares against the static lookup, which yields "" when there is no default, so a null
     * printer gives false, and an empty name gives true when no default exists.
     */
    public boolean isDefaultPrinter(final String printer) {
        return getDefaultPrinter().equals(printer);
    }

    /**
     * A new PrintBase is built on every call, so the answer reflects the current default; null is
     * turned into "" so callers can call equals on the result.
     */
    public static String getDefaultPrinter() {
        final PrintBase pr = new PrintBase("pdf");
        final String defaultPrinter = pr.getDefaultPrinter();
        return (defaultPrinter != null) ? defaultPrinter : "";
    }

    public static Object[] getPrinters() {
        final PrintBase pr = new PrintBase("pdf");
        final ArrayList pList = pr.getAllPrinters();
        // With no printers found, a single empty string is added, so the returned array always has
        // at least one element.
        if (pList.size() == 0) {
            pList.add("");
        }
        return pList.toArray();
    }

    public static Struct getInfo(final PageContext pageContext, final String printer) {
        final Struct result = new Struct();
        final PrintBase pr = new PrintBase(pageContext, "pdf");
        // Selects the requested printer on the PrintBase before its service is read below.
        pr.setPrinter(printer);
        // One helper instance serves every category in the loop; its methods keep no state between
        // calls, and all output goes into the result Struct.
        final PrinterInfo info = new PrinterInfo();
        final PrintService printService = pr.getPrintService();
        result.put("printer", printService.getName());
        final Class[] classes = printService.getSupportedAttributeCategories();
        for (int i = 0; i < classes.length; ++i) {
            // The attribute set argument is null; a null answer means the category has no
            // supported values for this flavor, and it is skipped entirely.
            final Object obj = printService.getSupportedAttributeValues(classes[i], pr.getDocFlavor(), null);
            if (obj != null) {
                try {
                    // A default that is not an Attribute is dropped to null, and setDefaultValue
                    // then records no default for that category.
                    final Object defaultObj = printService.getDefaultAttributeValue(classes[i]);
                    Attribute defaultAttr = null;
                    if (defaultObj != null && defaultObj instanceof Attribute) {
                        defaultAttr = (Attribute) defaultObj;
                    }
                    info.addSupportedAttributeValue(obj, defaultAttr, result);
                } catch (Exception e) {
                    CFLogs.PRINT_LOG.debug(e);
                }
            }
        }
        return result;
    }

    /**
     * obj is either a single value object such as CopiesSupported or an array of supported values.
     * Destination is ignored, with neither a value nor a default recorded. Each branch records the
     * default before it writes the supported value.
     */
    private void addSupportedAttributeValue(final Object obj, final Attribute defaultAttr, final Struct result) {
        if (obj instanceof CopiesSupported) {
            this.setDefaultValue("copies", null, defaultAttr, result);
            result.put("copies", obj.toString());
        } else if (!(obj instanceof Destination)) {
            if (obj instanceof JobHoldUntil) {
                this.setDefaultValue("jobholduntil", null, defaultAttr, result);
                result.put("jobholduntil", obj.toString());
            } else if (obj instanceof JobName) {
                // The default and the value here are both the fixed job name, whatever obj holds;
                // the default is still written only when the printer reports one.
                this.setDefaultValue("jobname", "ColdFusion Print Job", defaultAttr, result);
                result.put("jobname", "ColdFusion Print Job");
            } else if (obj instanceof JobPriority) {
                this.setDefaultValue("jobpriority", null, defaultAttr, result);
                result.put("jobpriority", obj.toString());
            } else if (obj instanceof RequestingUserName) {
                this.setDefaultValue("requestingusername", null, defaultAttr, result);
                result.put("requestingusername", obj.toString());
            } else if (obj instanceof Chromaticity[]) {
                // Only COLOR and MONOCHROME map to "yes" and "no"; other values are dropped.
                // Sorting gives a stable order, for example {COLOR, MONOCHROME} becomes "no,yes".
                // An empty array records nothing, not even a default.
                final Chromaticity[] chromaticities = (Chromaticity[]) obj;
                if (chromaticities.length > 0) {
                    final Array cfarray = new Array(1, chromaticities.length);
                    for (int i = 0; i < chromaticities.length; ++i) {
                        final String value = this.getCFColorValue(chromaticities[i]);
                        if (value != null) {
                            cfarray.add(value);
                        }
                    }
                    Collections.sort(cfarray);
                    // A null default casts to null, maps to null and is then skipped by
                    // setDefaultValue; a COLOR default writes defaults.color = "yes".
                    this.setDefaultValue("color", this.getCFColorValue((Chromaticity) defaultAttr), defaultAttr, result);
                    result.put("color", ArrayUtil.ArrayToList(cfarray, ","));
                }
            } else if (obj instanceof Fidelity[]) {
                // Same pattern as color: FIDELITY_TRUE maps to "yes", FIDELITY_FALSE to "no", and
                // the sorted result is joined with commas.
                final Fidelity[] fidelities = (Fidelity[]) obj;
                if (fidelities.length > 0) {
                    final Array cfarray = new Array(1, fidelities.length);
                    for (int i = 0; i < fidelities.length; ++i) {
                        final String value = this.getCFFidelityValue(fidelities[i]);
                        if (value != null) {
                            cfarray.add(value);
                        }
                    }
                    Collections.sort(cfarray);
                    this.setDefaultValue("fidelity", this.getCFFidelityValue((Fidelity) defaultAttr), defaultAttr, result);
                    result.put("fidelity", ArrayUtil.ArrayToList(cfarray, ","));
                }
            } else if (obj instanceof Finishings[]) {
                this.setDefaultValue("finishings", null, defaultAttr, result);
                // setAttribute lists each value's toString unmapped and unsorted, for example
                // "one-sided,two-sided-long-edge" for Sides.
                this.setAttribute("finishings", (Finishings[]) obj, result);
            } else if (obj instanceof JobSheets[]) {
                // Here NONE maps to "no" and STANDARD to "yes", the reverse order of the other
                // mappers.
                final JobSheets[] jobSheets = (JobSheets[]) obj;
                if (jobSheets.length > 0) {
                    final Array cfarray = new Array(1, jobSheets.length);
                    for (int i = 0; i < jobSheets.length; ++i) {
                        final String value = this.getCFCoverpageValue(jobSheets[i]);
                        if (value != null) {
                            cfarray.add(value);
                        }
                    }
                    Collections.sort(cfarray);
                    this.setDefaultValue("coverpage", this.getCFCoverpageValue((JobSheets) defaultAttr), defaultAttr, result);
                    result.put("coverpage", ArrayUtil.ArrayToList(cfarray, ","));
                }
            } else if (obj instanceof NumberUp[]) {
                this.setDefaultValue("numberup", null, defaultAttr, result);
                this.setAttribute("numberup", (NumberUp[]) obj, result);
            } else if (obj instanceof OrientationRequested[]) {
                this.setDefaultValue("orientation", null, defaultAttr, result);
                this.setAttribute("orientation", (OrientationRequested[]) obj, result);
            } else if (obj instanceof PageRanges[]) {
                this.setDefaultValue("pages", null, defaultAttr, result);
                this.setAttribute("pages", (PageRanges[]) obj, result);
            } else if (obj instanceof PresentationDirection[]) {
                this.setDefaultValue("presentationdirection", null, defaultAttr, result);
                this.setAttribute("presentationdirection", (PresentationDirection[]) obj, result);
            } else if (obj instanceof PrintQuality[]) {
                this.setDefaultValue("quality", null, defaultAttr, result);
                this.setAttribute("quality", (PrintQuality[]) obj, result);
            } else if (obj instanceof Sides[]) {
                this.setDefaultValue("sides", null, defaultAttr, result);
                this.setAttribute("sides", (Sides[]) obj, result);
            } else if (obj instanceof SheetCollate[]) {
                final SheetCollate[] collates = (SheetCollate[]) obj;
                if (collates.length > 0) {
                    final Array cfarray = new Array(1, collates.length);
                    for (int i = 0; i < collates.length; ++i) {
                        final String value = this.getCFCollateValue(collates[i]);
                        if (value != null) {
                            cfarray.add(value);
                        }
                    }
                    Collections.sort(cfarray);
                    this.setDefaultValue("collate", this.getCFCollateValue((SheetCollate) defaultAttr), defaultAttr, result);
                    result.put("collate", ArrayUtil.ArrayToList(cfarray, ","));
                }
            } else if (obj instanceof Media[]) {
                final Media[] media = (Media[]) obj;
                if (media.length > 0) {
                    // Media entries are keyed by each value's toString, and each holds its size
                    // details plus a position index.
                    final Struct allMediaStruct = new Struct();
                    for (int i = 0; i < media.length; ++i) {
                        final Struct mediaDetailsStruct = new Struct();
                        if (media[i] instanceof MediaSizeName) {
                            final MediaSize mediaSize = MediaSize.getMediaSizeForName((MediaSizeName) media[i]);
                            if (mediaSize != null) {
                                // 25400 and 1000 are the number of micrometres in an inch and a
                                // millimetre, so MediaSize.toString prints the same size once in
                                // inches and once in millimetres.
                                mediaDetailsStruct.put(mediaSize.getName() + " (NA)", mediaSize.toString(25400, "in"));
                                mediaDetailsStruct.put(mediaSize.getName() + " (ISO)", mediaSize.toString(1000, "mm"));
                            }
                        }
                        // The 1-based position in the supported array; the printable-area branch
                        // matches areas to media by this number. Media that are not size names get
                        // only this entry.
                        mediaDetailsStruct.put("index", new Integer(i + 1));
                        allMediaStruct.put(media[i].toString(), mediaDetailsStruct);
                    }
                    this.setDefaultValue("paper", null, defaultAttr, result);
                    result.put("paper", allMediaStruct);
                }
            } else if (obj instanceof MediaPrintableArea[]) {
                final MediaPrintableArea[] printableAreas = (MediaPrintableArea[]) obj;
                // Works only if "paper" was already written by an earlier category; if printable
                // areas are visited first, or the media array was empty, no area is attached.
                final Struct allMediaStruct = (Struct) result.get("paper");
                if (allMediaStruct != null) {
                    for (int i = 0; i < printableAreas.length; ++i) {
                        if (printableAreas[i] != null) {
                            // attach the area to the media entry with the same 1-based position
                            final Iterator iter = allMediaStruct.valuesIterator();
                            while (iter.hasNext()) {
                                final Struct detailsStruct = (Struct) iter.next();
                                if (detailsStruct != null) {
                                    final Integer id = (Integer) detailsStruct.get("index");
                                    // The Integer is unboxed, so the comparison is numeric: area
                                    // i=1 goes to the entry with index 2. The break stops after
                                    // the first match, and an area with no matching index is
                                    // dropped.
                                    if (id != null && id == i + 1) {
                                        detailsStruct.put(printableAreas[i].getName() + " (NA)", printableAreas[i].toString(25400, "in"));
                                        detailsStruct.put(printableAreas[i].getName() + " (ISO)", printableAreas[i].toString(1000, "mm"));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (!(obj instanceof PrinterResolution[]) && Boolean.getBoolean("cfprint.debug")) {
                // Passing a null name makes setDefaultValue key the default by the attribute's own
                // category name.
                this.setDefaultValue(null, null, defaultAttr, result);
                result.put(obj.toString() + " (debug)", "class name: " + obj.getClass().getName());
            }
        }
    }

    /**
     * Returns null for any value other than the two handled, and also for a null argument; callers
     * drop null results.
     */
    String getCFColorValue(final Chromaticity c) {
        String value = null;
        if (c == Chromaticity.COLOR) {
            value = "yes";
        } else if (c == Chromaticity.MONOCHROME) {
            value = "no";
        }
        return value;
    }

    String getCFFidelityValue(final Fidelity f) {
        String value = null;
        if (f == Fidelity.FIDELITY_TRUE) {
            value = "yes";
        } else if (f == Fidelity.FIDELITY_FALSE) {
            value = "no";
        }
        return value;
    }

    String getCFCollateValue(final SheetCollate s) {
        String value = null;
        if (s == SheetCollate.COLLATED) {
            value = "yes";
        } else if (s == SheetCollate.UNCOLLATED) {
            value = "no";
        }
        return value;
    }

    String getCFCoverpageValue(final JobSheets s) {
        String value = null;
        if (s == JobSheets.NONE) {
            value = "no";
        } else if (s == JobSheets.STANDARD) {
            value = "yes";
        }
        return value;
    }

    /**
     * Every Finishings, NumberUp, OrientationRequested, PageRanges, PresentationDirection,
     * PrintQuality and Sides array passed in here can be cast to PrintRequestAttribute[]. An empty
     * array writes nothing.
     */
    void setAttribute(final String name, final Object[] obj, final Struct result) {
        final PrintRequestAttribute[] values = (PrintRequestAttribute[]) obj;
        final Array cfarray = new Array(1, values.length);
        for (int i = 0; i < values.length; ++i) {
            cfarray.add(values[i].toString());
        }
        if (values.length > 0) {
            result.put(name, ArrayUtil.ArrayToList(cfarray, ","));
        }
    }

    /**
     * Does nothing when the printer reports no default. On first use it creates the "defaults"
     * Struct, and a later call with the same name overwrites the earlier value. A null name or
     * value falls back to the attribute's getName or toString.
     */
    void setDefaultValue(final String cfName, final String cfValue, final Attribute attribute, final Struct result) {
        if (attribute != null) {
            Struct defaultStruct = (Struct) result.get("defaults");
            if (defaultStruct == null) {
                defaultStruct = new Struct();
                result.put("defaults", defaultStruct);
            }
            String name = cfName;
            String value = cfValue;
            if (name == null) {
                name = attribute.getName();
            }
            if (value == null) {
                value = attribute.toString();
            }
            defaultStruct.put(name, value);
        }
    }
}
