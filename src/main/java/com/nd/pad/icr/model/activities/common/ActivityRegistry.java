/*
 * Keeps one process-wide index of the built-in classroom activity classes, built when the
 * singleton is created. The constructor registers a fixed list of classes and rejects any class
 * that is not a concrete BaseActivity subclass or is already present. It then reads each class's
 * @ActivityDefinition to fill two maps: type to class, and class to annotation. Lookups go from a
 * class to its ActType, or from an ActType to its class and then to its annotation through those
 * two maps.
 */
package com.nd.pad.icr.model.activities.common;

import com.nd.pad.icr.model.activities.ClassBeginActivity;
import com.nd.pad.icr.model.activities.ClassEndActivity;
import com.nd.pad.icr.model.activities.ClassPrepareActivity;
import com.nd.pad.icr.model.activities.ClassStateSyncActivity;
import com.nd.pad.icr.model.activities.DeviceStatusSyncActivity;
import com.nd.pad.icr.model.activities.KickOffActivity;
import com.nd.pad.icr.model.activities.LogoutActivity;
import com.nd.pad.icr.model.activities.ModuleAdHocActivity;
import com.nd.pad.icr.model.activities.NetworkStateActivity;
import com.nd.pad.icr.model.activities.PlayVRActivity;
import com.nd.pad.icr.model.activities.StateRestoreActivity;
import com.nd.pad.icr.model.activities.StudentLoginActivity;
import com.nd.pad.icr.model.activities.TeacherNamedClassActivity;
import com.nd.pad.icr.model.activities.TeachingActivity;
import com.nd.pad.icr.model.activities.TransExceptionActivity;
import com.nd.pad.icr.model.activities.VRResManageActivity;
import com.nd.pad.icr.model.activities.VRResReceiveActivity;
import com.nd.pad.icr.model.activities.VRResStateSyncActivity;
import com.nd.pad.icr.model.activities.VrForbiddenActivity;
import com.nd.pad.icr.model.activities.common.annotation.ActivityDefinition;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.log.LogTag;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 课堂活动类注册表，登记内置活动类并按注解建立类型索引
 */
public class ActivityRegistry {

	/**
	 * 日志标签
	 */
	private static final LogTag[] logTags = new LogTag[] {
		LogTag.CLASS_ACTIVITY, LogTag.CLASS_ACTIVITY_INFO
	};

	/**
	 * 单实例
	 */
	private static final ActivityRegistry instance = new ActivityRegistry();

	/**
	 * 存放实现了BaseClassAct类
	 */
	private Set<Class> activityClasses = new HashSet<Class>();

	/**
	 * activity_type ==> activityClasses
	 * 按照activity_type 存储 activity实现
	 */
	private Map<ActType, Class> classByType = new HashMap<ActType, Class>();

	/**
	 * activityClasses ==> 注解信息
	 */
	private Map<Class, ActivityDefinition> annotationByClass =
			new HashMap<Class, ActivityDefinition>();

	/**
	 * 构造函数负责登记并扫描内置活动类
	 */
	private ActivityRegistry() {
		// Runs during static initialization of the instance field, so the index is already
		// complete before getInstance can hand the instance out.
		scanActivities();
	}

	/**
	 * 获取单实例实例
	 * @return 本实例
	 */
	public static ActivityRegistry getInstance() {
		return instance;
	}

	/**
	 * This method is public and can be called again. A repeat call logs a duplicate-registration
	 * error for every built-in class, because registerClass rejects them, and then writes the same
	 * map entries a second time.
	 */
	public void scanActivities() {
		registerBuiltinClasses();

		// If two classes declare the same activityType, the one visited later replaces the earlier
		// one in classByType. HashSet iteration order does not follow insertion order.
		for (Class cls : activityClasses) {
			Annotation annotation = cls.getAnnotation(ActivityDefinition.class);

			/*
			 * 作为活动实现类的class一定打了@ActivityDefinition 标签
			 */
			if (annotation != null && annotation.annotationType() ==
					ActivityDefinition.class) {
				ActivityDefinition meta = (ActivityDefinition) annotation;
				annotationByClass.put(cls, meta);
				classByType.put(meta.activityType(), cls);
				IcrLog.logTaggedDebugFile(logTags, "扫描到活动类" + cls.getName() +
						"，活动类型=" + meta.activityType());
			} else {
				IcrLog.logTaggedDebugFile(logTags, "活动类" + cls.getName() +
						"缺失@ClassAct标签，无法处理。");
			}
		}

		// Counts distinct types, not classes. The number is lower than the class count when an
		// annotation is missing or two classes share a type.
		IcrLog.logTaggedDebugFile(logTags, "共扫描到" + classByType.size() + "个活动类");
	}

	private void registerBuiltinClasses(){
		Class[] classes = new Class[]{
				NetworkStateActivity.class,
				TransExceptionActivity.class,
				StateRestoreActivity.class,
				ClassPrepareActivity.class,
				ClassBeginActivity.class,
                StudentLoginActivity.class,
				DeviceStatusSyncActivity.class,
				ClassStateSyncActivity.class,
				ClassEndActivity.class,
				KickOffActivity.class,
				TeacherNamedClassActivity.class,
				LogoutActivity.class,
				ModuleAdHocActivity.class,
				PlayVRActivity.class,
				VRResReceiveActivity.class,
				VRResManageActivity.class,
				VRResStateSyncActivity.class,
				TeachingActivity.class,
				VrForbiddenActivity.class
		};

		// The boolean returned by registerClass is ignored here; rejected classes are only logged.
		for (Class cls : classes){
			registerClass(cls);
		}
	}

	/**
	 * 将一个类注册为课堂活动处理类
	 * 
	 * @param cls 描述活动的类实例
	 * @return 是否注册成功
	 */
	private boolean registerClass(Class cls) {
		// Null is rejected without any log line.
		if (cls == null)
			return false;

		boolean success = true;
		// The checks run in order: not a BaseActivity subclass, then abstract, then already
		// registered. Only the first failing reason is logged.
		if (!BaseActivity.class.isAssignableFrom(cls)) {
			success = false;
			IcrLog.logTaggedError(
					logTags,
					"类" + cls.getName()
							+ "并非继承于BaseClassAct，无法注册为课堂活动类");
		} else if (Modifier.isAbstract(cls.getModifiers())) {
			success = false;
			IcrLog.logTaggedError(
					logTags,
					"类" + cls.getName() + "是抽象类，无法注册为课堂活动类");
		} else if (activityClasses.contains(cls)) {
			success = false;
			IcrLog.logTaggedError(
					logTags,
					"类" + cls.getName() + "已经注册为课堂活动类，无需重复注册");
		} else {//成功注册分支
			activityClasses.add(cls);
		}

		return success;
	}

	/**
	 * 查询目标class所属的activity_type
	 * 
	 * @param cls 目标class
	 * @return 注册信息的activity_type或者null
	 */
	public ActType getActTypeOf(Class cls){
		ActivityDefinition meta = annotationByClass.get(cls);
		ActType actType = null;
		if (meta != null){
			actType = meta.activityType();
		}
		return actType;
	}

	/**
	 * 获取所有注册过的类
	 * 
	 * @return 类迭代器
	 */
	public Iterator<Class> getActClasses() {
		// The iterator's remove deletes the class from activityClasses but leaves its entries in
		// both maps.
		return activityClasses.iterator();
	}

	/**
	 * 查询指定类型的类注册信息
	 *
	 * @param type 注册类型
	 * @return 相应的类实例或者null（未找到）
	 */
	public Class getClassOf(ActType type) {

		Class c = classByType.get(type);
		return c;
	}

	/**
	 * 查询指定类型的类注册信息
	 *
	 * @param type 注册类型
	 * @return 相应注解或者null（未找到）
	 */
	public ActivityDefinition getAnnotationOf(ActType type){
		Class<?> cls = getClassOf(type);//返回该ActivityType对应的实现类
		ActivityDefinition annotation  = null;
		if (cls != null) {
			// When several classes share a type, this returns the annotation of the class kept in
			// classByType.
			annotation = annotationByClass.get(cls);
		}
		return annotation;
	}

	/**
	 * 获取注册信息的所有注册类实例
	 * 
	 * @return 类集合
	 */
	public Set<ActType> getActTypes() {
		// Returns HashMap's live key view of classByType, not a copy. Removing an element from it
		// removes that mapping from the registry.
		return classByType.keySet();
	}
}
