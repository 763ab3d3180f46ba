/*
 * Lazily created singleton that resolves lecture and week ids within a course's product tag tree
 * and keeps up to 50 lectures and 50 week names in LRU caches keyed by id. A lookup checks its
 * cache first, then falls back to searchInTree over ProductStore. Only non-null results are
 * cached, so a miss is searched again on every call. reset() discards both caches.
 */
package me.firecracker.common.Model;

import android.util.LruCache;

import java.util.HashSet;

import me.firecracker.common.Model.product.Product;
import me.firecracker.common.Model.product.ProductStore;
import me.firecracker.common.Model.product.ProductTag;

public class LectureCache {
    private final static int LECTURE_MAX_COUNT = 50;

    private static LectureCache mInstance = null;

    /**
     * Keyed by lecture id alone; the course id is not part of the key, so a cached lecture is
     * returned whatever course id is passed.
     */
    private LruCache<Integer, Lecture> mLectures = new LruCache<Integer, Lecture>(LECTURE_MAX_COUNT);
    private LruCache<Integer, String> mWeeks = new LruCache<Integer, String>(LECTURE_MAX_COUNT);


    public static LectureCache getInstance(){
        if(mInstance == null)
            mInstance = new LectureCache();
        return mInstance;
    }

    public void reset() {
        mLectures = new LruCache<Integer, Lecture>(LECTURE_MAX_COUNT);
        mWeeks = new LruCache<Integer, String>(LECTURE_MAX_COUNT);
    }

    public Lecture getLecture(int lecuture_id, int cource_id){
        // Non-positive ids return null without any lookup. In searchInTree, -1 marks the id that
        // is not being searched for.
        if(lecuture_id>0&&cource_id>0) {
            Lecture lecture = mLectures.get(lecuture_id);
            if(lecture==null) {
                //search in tree
                lecture = searchInTree(lecuture_id,-1,cource_id);
                if(lecture!=null) {
                    mLectures.put(lecuture_id,lecture);
                    return lecture;
                }
            }else{
                return lecture;
            }
        }
        return null;

    }


    /**
     * Same flow as getLecture, but it caches only the week name. A week whose name is null is
     * neither cached nor returned.
     */
    public String getWeek(int week_id,int cource_id){
        if(week_id>0&&cource_id>0) {
            String week = mWeeks.get(week_id);
            if(week==null) {
                //search in tree
                Lecture lecture = searchInTree(-1,week_id,cource_id);
                if(lecture!=null && lecture.getWeek()!=null) {
                    week = lecture.getWeek();
                    mWeeks.put(week_id,week);
                    return week;
                }
            }else{
                return week;
            }
        }
        return null;

    }

    /**
     * The product's top-level tags are treated as weeks. For a lecture id, each week is asked with
     * findTagById and the first match wins, carrying the course, week and lecture names plus the
     * topic ids gathered from that tag. For a week id, only the top-level tag ids are compared,
     * and the result has null name and topic ids. When both ids are positive, the lecture search
     * takes precedence.
     */
    private Lecture searchInTree(int lecuture_id, int week_id, int cource_id){
        Product product = ProductStore.getInstance().getProductById(cource_id);
        if(product != null){
            ProductTag[] tags = product.getTags();
            if(tags!=null){
                //cource
                for (ProductTag week_tag : tags) {
                    if(lecuture_id>0){
                        //lecuture
                        ProductTag lecture_tag = week_tag.findTagById(lecuture_id);
                        if (lecture_tag != null) {
                            HashSet<Integer> topicIds = new HashSet<Integer>();
                            lecture_tag.getAllTopicIds(topicIds);
                            return new Lecture(product.getName().toString(),
                                               week_tag.getName().toString(),
                                               lecture_tag.getName().toString(),
                                               topicIds);
                        }
                    }else if(week_id>0){
                        //week
                        if(week_tag.getId()==week_id){
                            return new Lecture(product.getName().toString(), week_tag.getName().toString(), null, null);
                        }
                    }
                }

            }
        }
        return null;
    }

}
