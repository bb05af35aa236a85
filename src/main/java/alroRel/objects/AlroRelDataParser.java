/*
 * Turns a parsed JSON skeleton into an AlroRelData tree. parseSkeletonData reads the top-level
 * frameRate once and hands it down through parseArmatureData into every animation, timeline and
 * frame parser, where frame counts become milliseconds. Each armature is built in a fixed order:
 * bones, plain slots, the skin with its displays, then animations, and each animation is finally
 * passed with the armature to DBDataUtil.transformAnimationData. Every display met inside a skin
 * is also registered on the shared AlroRelData passed down the calls. parseTimeline lays out frame
 * timing by giving frames running positions and stretching the last frame to the timeline's end.
 */
package alroRel.objects;

import alroRel.utils.DBDataUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.display.Point2;

/**
 * Builds AlroRelData from a parsed JSON skeleton. Frame counts in the JSON become milliseconds
 * using the top-level frameRate.
 */
public class AlroRelDataParser {
    // Singleton
    private static AlroRelDataParser ourInstance;
    /**
     * Creates the single instance on the first call and returns that same instance on every later
     * call.
     */
    public static AlroRelDataParser geti(){
        if(ourInstance==null) ourInstance = new AlroRelDataParser();
        return ourInstance;
    }

    private AlroRelDataParser(){
    }

    // --------------------
    // Main parsers
    // --------------------

    public AlroRelData parseSkeletonData(JSONObject input) {
        // frameRate is the divisor for every frames-to-milliseconds conversion below, so all
        // animations of all armatures share one rate.
        int frameRate = JsonUtil.getInt(input, "frameRate");
        AlroRelData data = new AlroRelData();
        data.name = JsonUtil.getString(input, "name");
        JSONArray armatureArray = JsonUtil.getArray(input, "armature");
        int i, l = armatureArray.length();
        for(i = 0; i < l; i++) {
            // This entry point always passes true, so every bone and every transform frame also
            // gets its global transform seeded from the local one.
            ArmatureData armatureData = parseArmatureData((JSONObject) JsonUtil.getItem(armatureArray, i), data, frameRate, true);
            data.addArmatureData(armatureData);
        }
        return data;
    }

    public ArmatureData parseArmatureData(JSONObject armatureDataCfg, AlroRelData alroRelData, int frameRate, boolean isGlobalValue) {
        ArmatureData data = new ArmatureData();
        data.name = JsonUtil.getString(armatureDataCfg, "name");
        int i, l;
        JSONArray jtest;

        jtest = JsonUtil.getArray(armatureDataCfg, "bone");
        l = jtest.length();
        for(i = 0; i < l; i++) {
            BoneData boneData = parseBoneData((JSONObject) JsonUtil.getItem(jtest, i), isGlobalValue);
            data.addBoneData(boneData);
        }

        // The skin's "slot" array is read twice. Here each entry becomes a plain SlotData with
        // only name and parent, and parseSkinData below reads the same entries again together with
        // their displays.
        jtest = JsonUtil.getArray(JsonUtil.getObject(armatureDataCfg, "skin"), "slot");
        l = jtest.length();
        for(i = 0; i < l; i++) {
            SlotData slotData = parseSlotData((JSONObject) JsonUtil.getItem(jtest, i));
            data.addSlotData(slotData);
        }

        data.setSkinData(parseSkinData(JsonUtil.getObject(armatureDataCfg, "skin"), alroRelData));

        // Animations come last so that the armature handed to parseAnimationData, and from there
        // to DBDataUtil.transformAnimationData, already holds its bones and slots.
        jtest = JsonUtil.getArray(armatureDataCfg, "animation");
        l = jtest.length();
        for(i = 0; i < l; i++) {
            AnimationData animationData = parseAnimationData((JSONObject) JsonUtil.getItem(jtest, i), data, frameRate, isGlobalValue);
            data.addAnimationData(animationData);
        }

        return data;
    }

    private static BoneData parseBoneData(JSONObject boneDataCfg, boolean isGlobal) {
        BoneData data = new BoneData();
        data.name = JsonUtil.getString(boneDataCfg, "name");
        data.parent = JsonUtil.getString(boneDataCfg, "parent");
        // A missing length reads as 0, and both inherit flags default to true when absent.
        data.length = JsonUtil.getFloat(boneDataCfg, "length", 0);
        data.inheritRotation = JsonUtil.getBoolean(boneDataCfg, "inheritRotation", true);
        data.inheritScale = JsonUtil.getBoolean(boneDataCfg, "inheritScale", true);
        parseTransform(JsonUtil.getObject(boneDataCfg, "transform"), data.transform);
        // With isGlobal the global transform starts as a copy of the parsed local transform;
        // otherwise it is left as constructed.
        if(isGlobal) {
            data.global.copy(data.transform);
        }
        return data;
    }

    private static SlotData parseSlotData(JSONObject slotDataCfg) {
        SlotData data = new SlotData();
        data.name = JsonUtil.getString(slotDataCfg, "name");
        data.parent = JsonUtil.getString(slotDataCfg, "parent");
        return data;
    }

    private static SkinData parseSkinData(JSONObject skinDataCfg, AlroRelData alroRelData) {
        SkinData skinData = new SkinData();
        skinData.name = JsonUtil.getString(skinDataCfg, "name");
        JSONArray jtest = JsonUtil.getArray(skinDataCfg, "slot");
        int i, l = jtest.length();
        for(i = 0; i < l; i++) {
            // parseDisplayData adds each parsed display to alroRelData, so the shared display list
            // grows in skin order.
            SlotData slotData = parseSkinSlotData((JSONObject) JsonUtil.getItem(jtest, i), alroRelData);
            skinData.addSlotData(slotData);
        }
        return skinData;
    }

    private static SlotData parseSkinSlotData(JSONObject slotDataCfg, AlroRelData alroRelData) {
        SlotData slotData = new SlotData();
        slotData.name = JsonUtil.getString(slotDataCfg, "name");
        slotData.parent = JsonUtil.getString(slotDataCfg, "parent");
        JSONArray jtest = JsonUtil.getArray(slotDataCfg, "display");
        int i, l = jtest.length();
        for(i = 0; i < l; i++) {
            // Each display overwrites displayData, so the slot keeps only the last one. Every
            // display is still registered in alroRelData.
            slotData.displayData = parseDisplayData((JSONObject) JsonUtil.getItem(jtest, i), alroRelData);
        }
        return slotData;
    }

    private static DisplayData parseDisplayData(JSONObject displayDataCfg, AlroRelData alroRelData) {
        DisplayData displayData = new DisplayData();
        displayData.name = JsonUtil.getString(displayDataCfg, "name");
        displayData.type = JsonUtil.getString(displayDataCfg, "type");
        // A fresh pivot is allocated so the three-argument parseTransform can fill pX and pY for
        // this display.
        displayData.pivot = new Point2();
        parseTransform(JsonUtil.getObject(displayDataCfg, "transform"), displayData.transform, displayData.pivot);
        alroRelData.addDisplayData(displayData);
        return displayData;
    }

    // parse transform, point
    private static void parseTransform(JSONObject objectDataCfg, DBTransform out_transform){
        parseTransform(objectDataCfg, out_transform, null);
    }

    /**
     * A null config leaves both outputs as they were, and a null out_transform or out_pivot skips
     * just that part. Missing position and skew read as 0 and missing scale as 1. Skew is turned
     * to radians, so skX 90 becomes 90 * 0.017453292, about 1.5708.
     */
    private static void parseTransform(JSONObject objectDataCfg, DBTransform out_transform, Point2 out_pivot) {
        if(objectDataCfg!=null) {
            if(out_transform!=null) {
                out_transform.x = JsonUtil.getFloat(objectDataCfg, "x", 0.0f);
                out_transform.y = JsonUtil.getFloat(objectDataCfg, "y", 0.0f);
                // skew values are given in degrees
                out_transform.skewX = JsonUtil.getFloat(objectDataCfg, "skX", 0.0f)*0.017453292f;
                out_transform.skewY = JsonUtil.getFloat(objectDataCfg, "skY", 0.0f)*0.017453292f;
                out_transform.scaleX = JsonUtil.getFloat(objectDataCfg, "scX", 1.0f);
                out_transform.scaleY = JsonUtil.getFloat(objectDataCfg, "scY", 1.0f);
            }

            if(out_pivot!=null) {
                // Unlike the transform fields, pX and pY are read without an explicit default, so
                // an absent value takes whatever JsonUtil.getFloat returns for a missing key.
                out_pivot.x = JsonUtil.getFloat(objectDataCfg, "pX");
                out_pivot.y = JsonUtil.getFloat(objectDataCfg, "pY");
            }
        }
    }

    // --------------------
    // Animation data parsers
    // --------------------

    public static AnimationData parseAnimationData(JSONObject animationDataCfg, ArmatureData data, int frameRate, boolean isGlobalValue) {
        AnimationData anim = new AnimationData();
        anim.name = JsonUtil.getString(animationDataCfg, "name");
        anim.frameRate = frameRate;
        // Duration is rounded to whole milliseconds. 30 frames at 24 fps give 30 * 1000 / 24 =
        // 1250, and 25 frames give 1041.67, which is stored as 1042.
        anim.duration = Math.round(JsonUtil.getFloat(animationDataCfg, "duration") * 1000 / frameRate);
        // The JSON "loop" value becomes playTimes, and it is 1 when absent.
        anim.playTimes = JsonUtil.getInt(animationDataCfg, "loop", 1);
        anim.scale = JsonUtil.getFloat(animationDataCfg, "scale", 1.0f);
        anim.autoTween = true;

        JSONArray jtest;
        int i, l;

        jtest = JsonUtil.getArray(animationDataCfg, "frame");
        // A missing animation-level "frame" array counts as no frames.
        l = jtest==null ? 0 : jtest.length();
        for(i = 0; i < l; i++) {
            TransformFrame frame = parseTransformFrame((JSONObject) JsonUtil.getItem(jtest, i), frameRate, isGlobalValue);
            anim.addFrame(frame);
        }

        // Positions the animation-level frames and stretches the last one so that it ends exactly
        // at anim.duration.
        parseTimeline(animationDataCfg, anim);
        // tmpDuration starts at the full duration and drops to the shortest final-frame duration
        // of any timeline. After parseTimeline a last frame spans from its position to the end.
        // With duration 1000 and frames of 400 and 300 ms, the last frame starts at 400 and
        // becomes 600 long, so tmpDuration becomes 600.
        int tmpDuration = anim.duration;
        jtest = JsonUtil.getArray(animationDataCfg, "timeline");
        l = jtest.length();
        for(i = 0; i < l; i++) {
            JSONObject timelineCfg = (JSONObject) JsonUtil.getItem(jtest, i);
            // Each timeline entry is parsed twice from the same "frame" array, once as a bone
            // transform timeline and once as a slot timeline. The bone timeline's last frame is
            // read unconditionally, so its frame list has to be non-empty or get throws
            // IndexOutOfBoundsException.
            TransformTimeline boneTimeline = parseTransformTimeline(timelineCfg, anim.duration, frameRate, isGlobalValue);
            ArrayList<Frame> frameList = boneTimeline.getFrameList();
            tmpDuration = Math.min(tmpDuration, frameList.get(frameList.size() - 1).duration);
            anim.addTimeline(boneTimeline);

            SlotTimeline slotTimeline = parseSlotTimeline(timelineCfg, anim.duration, frameRate, isGlobalValue);
            frameList = slotTimeline.getFrameList();
            // The slot timeline is added only when it has at least one frame.
            if(frameList.size() > 0)
            {
                tmpDuration = Math.min(tmpDuration, frameList.get(frameList.size() - 1).duration);
                anim.addSlotTimeline(slotTimeline);
            }
        }
        ArrayList<Frame> frameList = anim.getFrameList();
        // lastFrameDuration is the smallest final-frame duration over the animation's own frames
        // and all its timelines. With no animation-level frames, only the timelines count.
        anim.lastFrameDuration = (frameList.size() == 0) ? tmpDuration : Math.min(tmpDuration, frameList.get(frameList.size() - 1).duration);

        // Runs last, after frames, timelines and lastFrameDuration are all set, so the transform
        // step sees the complete animation.
        DBDataUtil.transformAnimationData(anim, data, isGlobalValue);

        return anim;
    }

    private static SlotTimeline parseSlotTimeline(JSONObject timelineDataCfg, int duration, int frameRate, boolean isGlobalValue) {
        SlotTimeline timeline = new SlotTimeline();
        timeline.name = JsonUtil.getString(timelineDataCfg, "name");
        timeline.scale = JsonUtil.getFloat(timelineDataCfg, "scale", 1.0f);
        timeline.offset = JsonUtil.getFloat(timelineDataCfg, "offset", 0.0f);
        // The animation's duration is copied in before parseTimeline so that the last slot frame
        // can be stretched to it.
        timeline.duration = duration;

        JSONArray jtest;
        int i, l;

        jtest = JsonUtil.getArray(timelineDataCfg, "frame");
        l = jtest.length();
        for(i = 0; i < l; i++) {
            SlotFrame frame = parseSlotFrame((JSONObject) JsonUtil.getItem(jtest, i), frameRate, isGlobalValue);
            timeline.addFrame(frame);
        }

        parseTimeline(timelineDataCfg, timeline);

        return timeline;
    }

    private static SlotFrame parseSlotFrame (JSONObject frameDataCfg, int frameRate, boolean isGlobalValue) {
        SlotFrame frame = new SlotFrame();
        parseFrame(frameDataCfg, frame, frameRate);

        // visible is the negation of "hide", so frames are visible unless hide is true.
        frame.visible = !JsonUtil.getBoolean(frameDataCfg, "hide", false);
        frame.displayIndex = JsonUtil.getInt(frameDataCfg, "displayIndex");
        return frame;
    }

    private static TransformTimeline parseTransformTimeline(JSONObject timelineDataCfg, int duration, int frameRate, boolean isGlobalValue) {
        TransformTimeline timeline = new TransformTimeline();
        timeline.name = JsonUtil.getString(timelineDataCfg, "name");
        timeline.scale = JsonUtil.getFloat(timelineDataCfg, "scale", 1.0f);
        timeline.offset = JsonUtil.getFloat(timelineDataCfg, "offset", 0.0f);
        // originPivot comes from the timeline's own pX and pY, and each is 0 when absent.
        timeline.originPivot.x = JsonUtil.getFloat(timelineDataCfg, "pX", 0.0f);
        timeline.originPivot.y = JsonUtil.getFloat(timelineDataCfg, "pY", 0.0f);
        timeline.duration = duration;

        JSONArray jtest;
        int i, l;
        TransformFrame frame;

        jtest = JsonUtil.getArray(timelineDataCfg, "frame");
        l = jtest.length();
        for(i = 0; i < l; i++) {
            frame = parseTransformFrame((JSONObject) JsonUtil.getItem(jtest, i), frameRate, isGlobalValue);
            timeline.addFrame(frame);
        }

        parseTimeline(timelineDataCfg, timeline);

        return timeline;
    }

    private static TransformFrame parseTransformFrame (JSONObject frameDataCfg, int frameRate, boolean isGlobalValue) {
        TransformFrame frame = new TransformFrame();
        parseFrame(frameDataCfg, frame, frameRate);

        frame.visible = !JsonUtil.getBoolean(frameDataCfg, "hide", false);
        // The frame's transform and pivot come from its nested "transform" object; a missing
        // object leaves both as constructed.
        parseTransform(JsonUtil.getObject(frameDataCfg, "transform"), frame.transform, frame.pivot);
        if(isGlobalValue)
        {
            frame.global.copy(frame.transform);
        }

        // scale offset
        frame.scaleOffset.x = JsonUtil.getFloat(frameDataCfg, "scXOffset", 0.0f);
        frame.scaleOffset.y = JsonUtil.getFloat(frameDataCfg, "scYOffset", 0.0f);

        return frame;
    }

    private static void parseTimeline(JSONObject timelineDataCfg, Timeline timeline) {
        // Positions are a running sum of durations. Frames of 100, 200 and 150 ms get positions 0,
        // 100 and 300. With a timeline duration of 600, the last frame is then reset to 600 - 300
        // = 300 ms. An empty frame list changes nothing.
        Frame prevFrame = null;
        ArrayList<Frame> frames = timeline.getFrameList();
        int i, l = frames.size(), position = 0;
        Frame frame;
        for(i = 0; i < l; i++) {
            frame = frames.get(i);
            frame.position = position;
            position += frame.duration;
            prevFrame = frame;
        }
        if(prevFrame != null) {
            prevFrame.duration = timeline.duration - prevFrame.position;
        }
    }

    private static void parseFrame(JSONObject frameDataCfg, Frame frame, int frameRate) {
        // The cast truncates rather than rounds, unlike the animation duration, so 1 frame at 24
        // fps is 41.67 ms and becomes 41. Any shortfall at the end is absorbed when parseTimeline
        // stretches the last frame.
        frame.duration = (int)(JsonUtil.getFloat(frameDataCfg, "duration")*1000/frameRate);
        frame.action = JsonUtil.getString(frameDataCfg, "action");
        frame.event = JsonUtil.getString(frameDataCfg, "event");
    }

}
