package com.solrafen.snappii.utils.view;

import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.ui.view.MultilineEntry.MultilineEntryFormulasManager;
import com.solrafen.snappii.values.STableInputValue;

/**
 * Helpers for table inputs.
 */
public final class TableUtils {

    private TableUtils() {
    }

    /**
     * Recalculates every row of the table value: default values, the formulas of the row form
     * and, when the table has cell controls, the cell formulas.
     */
    public static void fullRecalculateTableRows(STableInputValue tableValue, AbstractTableInput tableInput) {
        if (tableValue == null || tableInput == null) {
            return;
        }
        // Only a TableInput has cell controls. Other table inputs pass null, so only the defaults
        // and row-form formulas are recalculated.
        MultilineEntryFormulasManager formulasManager = new MultilineEntryFormulasManager(
                tableInput instanceof TableInput ? ((TableInput) tableInput).getCellControls() : null,
                tableInput.getControls());
        // Every row is recalculated, not only changed ones.
        formulasManager.recalculateAll(tableValue.getTableRows());
    }
}
