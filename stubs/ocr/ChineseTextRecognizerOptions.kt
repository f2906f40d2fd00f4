// Stand-in for ML Kit's ChineseTextRecognizerOptions (not served here): the members the app calls.
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor() {
    class Builder {
        fun build() = ChineseTextRecognizerOptions()
    }
}
