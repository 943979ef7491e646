/* Stand-in for the hrcs application's prompt service, answering from the store. Prompts are records of entity "hrcs_prompt"
   with text fields "scene" (e.g. a form number), "key" (e.g. a control key) and "text". queryPromptForString(scene, key)
   returns the texts of the records whose scene and key match, or null when there are none. */
package kd.hr.hrcs;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class HRCSService {
    public static List<String> queryPromptForString(String scene, String key) {
        List<String> texts = Store.query("hrcs_prompt", new QFilter("scene", "=", scene), new QFilter("key", "=", key))
                .stream().map(p -> p.getString("text")).collect(Collectors.toList());
        return texts.isEmpty() ? null : texts;
    }
}
