// Plain stand-in for the sherpa-onnx configuration classes (not the real library, which is not served
// here): only the fields cn.valnemex.app.KwsWake sets. The stand-in spotter reads keywordsFile alone.
package com.k2fsa.sherpa.onnx

class FeatureConfig(
  var sampleRate: Int = 16000,
  var featureDim: Int = 80,
  var dither: Float = 0.0f,
)

class OnlineTransducerModelConfig(
  var encoder: String = "",
  var decoder: String = "",
  var joiner: String = "",
)

class OnlineModelConfig(
  var transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(),
  var tokens: String = "",
  var numThreads: Int = 1,
  var debug: Boolean = false,
  var provider: String = "cpu",
  var modelType: String = "",
)

class KeywordSpotterConfig(
  var featConfig: FeatureConfig = FeatureConfig(),
  var modelConfig: OnlineModelConfig = OnlineModelConfig(),
  var maxActivePaths: Int = 4,
  var keywordsFile: String = "",
  var keywordsScore: Float = 1.0f,
  var keywordsThreshold: Float = 0.25f,
  var numTrailingBlanks: Int = 1,
)
