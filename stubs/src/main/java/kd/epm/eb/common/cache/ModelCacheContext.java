// Stand-in for the budgeting app's model cache registry. It also loads the host data file, which
// takes the place of the app's database: its models, with their cells and sandboxes, and its
// platform tables.
package kd.epm.eb.common.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;

public class ModelCacheContext {

    private static final Map<Long, ModelCache> caches = new ConcurrentHashMap<>();

    public static ModelCache getOrCreate(long modelId) {
        ModelCache cache = caches.get(modelId);
        if (cache == null) {
            throw new KDBizException("No model " + modelId);
        }
        return cache;
    }

    /**
     * Loads the host data file, replacing the models and tables it names.
     */
    public static void loadHostData(String path) throws IOException {
        JSONObject host = JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        JSONObject tables = host.getJSONObject("tables");
        if (tables != null) {
            tables.keySet().forEach(name -> QueryServiceHelper.loadTable(name, tables.getJSONArray(name).toJavaList(JSONObject.class)));
        }
        host.getJSONArray("models").toJavaList(JSONObject.class)
                .forEach(model -> caches.put(model.getLong("id"), new ModelCache(model)));
    }
}
