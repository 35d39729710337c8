package com.solrafen.snappii.ui.view.PDFForms;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What the viewer page found out about a PDF document: its page count, its permissions and its
 * form fields. The page reports it as JSON:
 * {"pagesCount": n, "permissions": [flags] or null, "fields": [field, ...]}.
 */
public class PdfInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public int pagesCount;
    public Permissions permissions = new Permissions(null);
    public List<PdfField> fields = new ArrayList<PdfField>();

    public static PdfInfo fromJson(String json) {
        JsonObject object = new JsonParser().parse(json).getAsJsonObject();
        PdfInfo info = new PdfInfo();
        // 0 when the page sends no count.
        info.pagesCount = object.has("pagesCount") ? object.get("pagesCount").getAsInt() : 0;
        // Stays null when there is no permissions array: an unprotected document. An empty array
        // gives an empty set: protected, permitting nothing.
        Set<Integer> flags = null;
        if (object.has("permissions") && object.get("permissions").isJsonArray()) {
            flags = new HashSet<Integer>();
            for (JsonElement flag : object.getAsJsonArray("permissions")) {
                flags.add(flag.getAsInt());
            }
        }
        info.permissions = new Permissions(flags);
        if (object.has("fields") && object.get("fields").isJsonArray()) {
            JsonArray fields = object.getAsJsonArray("fields");
            for (JsonElement field : fields) {
                info.fields.add(PdfField.fromJson(field.getAsJsonObject()));
            }
        }
        return info;
    }

    /**
     * The permissions of the document's security handler. An unprotected document has none
     * (no flags, nothing restricted); a protected one permits exactly the operations whose flags
     * it lists (the flag values of the PDF standard, as pdf.js gives them).
     */
    public static class Permissions implements Serializable {

        private static final long serialVersionUID = 1L;

        public static final int PRINT = 0x04;
        public static final int MODIFY_CONTENTS = 0x08;
        public static final int COPY = 0x10;
        public static final int MODIFY_ANNOTATIONS = 0x20;
        public static final int FILL_INTERACTIVE_FORMS = 0x100;

        private final Set<Integer> flags;

        public Permissions(Set<Integer> flags) {
            // A copy, so later changes to the caller's set leave the permissions as they are.
            this.flags = flags == null ? null : new HashSet<Integer>(flags);
        }

        /** True when the document has a security handler that restricts what may be done. */
        public boolean isRestricted() {
            return flags != null;
        }

        /** True when the document's security handler permits any operation at all. */
        public boolean isAnythingPermitted() {
            // False for an unprotected document too, although that one permits everything;
            // isRestricted tells the two apart.
            return flags != null && !flags.isEmpty();
        }

        public boolean isPermitted(int flag) {
            // Without a security handler every operation is permitted.
            return flags == null || flags.contains(flag);
        }

        /** Filling the form needs filling of interactive forms or changes of annotations. */
        public boolean isFormFillingPermitted() {
            // Flags {0x20} alone permit filling; {0x04, 0x10} do not.
            return isPermitted(FILL_INTERACTIVE_FORMS) || isPermitted(MODIFY_ANNOTATIONS);
        }

        public Set<Integer> getFlags() {
            // A read-only view. It is empty both for an unprotected document and for one
            // permitting nothing.
            return flags == null ? Collections.<Integer>emptySet() : Collections.unmodifiableSet(flags);
        }
    }
}
