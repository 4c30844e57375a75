/*
 * Runs every DiagnosticsChecks test against this module's Bjepsajm_Main.
 */
package altavo.bje.diagnostics;

import altavo.bje.diagnostics.checks.DiagnosticsChecks;

public class Bjepsajm_MainTest extends DiagnosticsChecks {
}
