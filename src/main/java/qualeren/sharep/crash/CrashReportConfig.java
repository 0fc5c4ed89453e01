/*
 * Overrides only mode(); every other setting keeps ACRAConfiguration's value.
 */
package qualeren.sharep.crash;

import org.acra.ACRAConfiguration;
import org.acra.ReportingInteractionMode;

/**
 * Crash reports are collected silently.
 */
public class CrashReportConfig extends ACRAConfiguration
{
    @Override
    public ReportingInteractionMode mode()
    {
        return ReportingInteractionMode.SILENT;
    }
}
