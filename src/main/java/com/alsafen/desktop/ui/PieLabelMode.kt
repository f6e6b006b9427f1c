package com.alsafen.desktop.ui

/**
 * How a report's pie chart arranges its data labels: LEGEND lists them under the chart,
 * AROUND places them around the circle.
 */
enum class PieLabelMode { LEGEND, AROUND }
