/*
 * Stand-in for a printer (a device): a plain office printer as javax.print describes one, with
 * the attribute categories, values and defaults it supports. It prints nothing: a print job is
 * refused.
 */
package standin.print;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.ColorSupported;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.CopiesSupported;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.JobSheets;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrintQuality;
import javax.print.attribute.standard.PrinterName;
import javax.print.attribute.standard.RequestingUserName;
import javax.print.attribute.standard.SheetCollate;
import javax.print.attribute.standard.Sides;
import javax.print.event.PrintServiceAttributeListener;

public class StandInPrintService implements PrintService {

    public static final String NAME = "Stand-in Office Printer";

    private static final DocFlavor[] FLAVORS = {
        DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE, DocFlavor.INPUT_STREAM.PDF
    };

    /** Supported values by category, in the order a caller asks for them. */
    private final Map<Class<? extends Attribute>, Object> supported = new LinkedHashMap<>();
    private final Map<Class<? extends Attribute>, Attribute> defaults = new LinkedHashMap<>();

    public StandInPrintService() {
        String user = System.getProperty("user.name", "user");
        MediaPrintableArea letter = new MediaPrintableArea(0.25f, 0.25f, 8f, 10.5f, MediaPrintableArea.INCH);
        MediaPrintableArea a4 = new MediaPrintableArea(6.35f, 6.35f, 197.3f, 284.3f, MediaPrintableArea.MM);
        offer(Copies.class, new CopiesSupported(1, 999), new Copies(1));
        offer(Chromaticity.class, new Chromaticity[] {Chromaticity.MONOCHROME, Chromaticity.COLOR}, Chromaticity.MONOCHROME);
        offer(Media.class, new MediaSizeName[] {MediaSizeName.NA_LETTER, MediaSizeName.ISO_A4}, MediaSizeName.NA_LETTER);
        offer(MediaPrintableArea.class, new MediaPrintableArea[] {letter, a4}, letter);
        offer(OrientationRequested.class, new OrientationRequested[] {OrientationRequested.PORTRAIT, OrientationRequested.LANDSCAPE},
                OrientationRequested.PORTRAIT);
        offer(Sides.class, new Sides[] {Sides.ONE_SIDED, Sides.TWO_SIDED_LONG_EDGE, Sides.TWO_SIDED_SHORT_EDGE}, Sides.ONE_SIDED);
        offer(PrintQuality.class, new PrintQuality[] {PrintQuality.DRAFT, PrintQuality.NORMAL, PrintQuality.HIGH}, PrintQuality.NORMAL);
        offer(SheetCollate.class, new SheetCollate[] {SheetCollate.UNCOLLATED, SheetCollate.COLLATED}, SheetCollate.UNCOLLATED);
        offer(JobSheets.class, new JobSheets[] {JobSheets.NONE, JobSheets.STANDARD}, JobSheets.NONE);
        offer(JobName.class, new JobName("Print job", null), new JobName("Print job", null));
        offer(RequestingUserName.class, new RequestingUserName(user, null), new RequestingUserName(user, null));
    }

    private void offer(Class<? extends Attribute> category, Object values, Attribute defaultValue) {
        supported.put(category, values);
        defaults.put(category, defaultValue);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public DocPrintJob createPrintJob() {
        // A javax.print service is expected to return a DocPrintJob here, but this stub throws
        // instead, so no job can ever be created or submitted.
        throw new UnsupportedOperationException("The stand-in printer prints nothing.");
    }

    /**
     * Listeners are dropped, and removing one does nothing, so no attribute change is ever
     * reported to them as the PrintService interface describes.
     */
    @Override
    public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
    }

    @Override
    public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
    }

    @Override
    public PrintServiceAttributeSet getAttributes() {
        PrintServiceAttributeSet attributes = new HashPrintServiceAttributeSet();
        attributes.add(new PrinterName(NAME, null));
        attributes.add(ColorSupported.SUPPORTED);
        return attributes;
    }

    @Override
    public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
        return category.cast(getAttributes().get(category));
    }

    @Override
    public DocFlavor[] getSupportedDocFlavors() {
        return FLAVORS.clone();
    }

    @Override
    public boolean isDocFlavorSupported(DocFlavor flavor) {
        for (DocFlavor supportedFlavor : FLAVORS) {
            if (supportedFlavor.equals(flavor)) return true;
        }
        return false;
    }

    @Override
    public Class<?>[] getSupportedAttributeCategories() {
        return supported.keySet().toArray(new Class<?>[0]);
    }

    @Override
    public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
        return supported.containsKey(category);
    }

    @Override
    public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
        return defaults.get(category);
    }

    @Override
    public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
        // For a flavor the service does not support, javax.print expects an
        // IllegalArgumentException here and from the two methods below. This stub returns null
        // instead, and it ignores the attributes argument. As a result, isAttributeValueSupported
        // gives false, and getUnsupportedAttributes lists every attribute it was given rather than
        // throwing.
        if (flavor != null && !isDocFlavorSupported(flavor)) return null;
        Object values = supported.get(category);
        return values instanceof Object[] ? ((Object[]) values).clone() : values;
    }

    @Override
    public boolean isAttributeValueSupported(Attribute attribute, DocFlavor flavor, AttributeSet attributes) {
        Object values = getSupportedAttributeValues(attribute.getCategory(), flavor, attributes);
        if (values instanceof CopiesSupported) return ((CopiesSupported) values).contains(((Copies) attribute).getValue());
        if (values instanceof Object[]) {
            for (Object value : (Object[]) values) {
                if (value.equals(attribute)) return true;
            }
            return false;
        }
        return values != null;
    }

    @Override
    public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
        AttributeSet unsupported = new HashAttributeSet();
        for (Attribute attribute : attributes.toArray()) {
            if (!isAttributeValueSupported(attribute, flavor, attributes)) unsupported.add(attribute);
        }
        return unsupported.isEmpty() ? null : unsupported;
    }

    @Override
    public ServiceUIFactory getServiceUIFactory() {
        return null;
    }
}
