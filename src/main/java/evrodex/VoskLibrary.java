/*
 * JNA binding to the native vosk speech-recognition library, loaded when the interface is first
 * used; the model and recognizer pointers are native handles paired with their free calls.
 */
package evrodex;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

interface VoskLibrary extends Library {
   VoskLibrary LIB = Native.load("vosk", VoskLibrary.class);

   void vosk_set_log_level(int level);

   Pointer vosk_model_new(String modelPath);

   void vosk_model_free(Pointer model);

   Pointer vosk_recognizer_new(Pointer model, float sampleRate);

   int vosk_recognizer_accept_waveform(Pointer recognizer, byte[] data, int length);

   String vosk_recognizer_result(Pointer recognizer);

   String vosk_recognizer_partial_result(Pointer recognizer);

   String vosk_recognizer_final_result(Pointer recognizer);

   void vosk_recognizer_free(Pointer recognizer);
}
