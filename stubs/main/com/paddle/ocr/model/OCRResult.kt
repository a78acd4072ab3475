// Stand-in for PaddleOCR's result model (see PaddleOCR.kt): only the members the app reads.
package com.paddle.ocr.model

class OCRPoint(val x: Float, val y: Float)

class OCRBox(val points: List<OCRPoint>)

class OCRResult(val text: String, val confidence: Float, val box: OCRBox)
