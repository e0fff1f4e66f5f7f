/*
 * Connects Luban compression to the picture selector's CompressFileEngine: all source URIs go into
 * one Luban run, and for each source the callback gets the compressed file's absolute path, or
 * null on error.
 */
package hk.calberio.kdg.belvaria.util;

import android.content.Context;
import android.net.Uri;

import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;
import top.zibin.luban.OnRenameListener;

public class LubanCompressEngine implements CompressFileEngine {
    @Override
    public void onStartCompress(Context context, ArrayList<Uri> source, OnKeyValueResultCallbackListener call) {
        // ignoreBy(100) tells Luban to leave images under 100 KB uncompressed.
        Luban.with(context).load(source).ignoreBy(100).setRenameListener(new OnRenameListener() {
            @Override
            public String rename(String filePath) {
                // Names outputs with a 17-digit millisecond timestamp plus the text from the last
                // dot, such as .png; a path with no dot gets .jpg.
                int indexOf = filePath.lastIndexOf(".");
                String postfix = indexOf != -1 ? filePath.substring(indexOf) : ".jpg";
                return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(System.currentTimeMillis()) + postfix;
            }
        }).setCompressListener(new OnNewCompressListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(String source, Throwable e) {
                // A null path marks this source as not compressed; when the callback is null,
                // results are dropped.
                if (call != null) {
                    call.onCallback(source, null);
                }
            }

            @Override
            public void onSuccess(String source, File compressFile) {
                if (call != null) {
                    call.onCallback(source, compressFile.getAbsolutePath());
                }
            }
        }).launch();
    }
}
