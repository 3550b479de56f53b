package com.talvivo.sdk.internal

import com.talvivo.sdk.internal.models.Report

/** Holds the report that the host app hands in, for the SDK's screens. */
object ReportProvider {
    private var report: Report? = null

    fun setReport(report: Report?) {
        this.report = report
    }

    fun getReport() = report

    fun hasReport() = report != null
}
