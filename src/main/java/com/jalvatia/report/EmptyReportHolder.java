package com.jalvatia.report;

/**
 * 空格的文件
 **/
class EmptyReportHolder {
}
