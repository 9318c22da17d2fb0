package com.jalvatia.report;

/**
 * 空格文件
 */
class EmptyReportMarker {
}
