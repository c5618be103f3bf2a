// Stand-in for react-native-blob-util's com.ReactNativeBlobUtil.Utils.FileProvider (the library
// isn't served here): AndroidX's FileProvider under the library's name.
package com.ReactNativeBlobUtil.Utils;

public class FileProvider extends androidx.core.content.FileProvider {
}
