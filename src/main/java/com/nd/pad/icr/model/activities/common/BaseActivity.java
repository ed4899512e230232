package com.nd.pad.icr.model.activities.common;

import com.nd.pad.icr.bridge.network.CommandReceiveListener;
import com.nd.pad.icr.bridge.network.DataReceiveListener;
import com.nd.pad.icr.bridge.network.FileReceiveListener;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.model.activities.common.annotation.ActivityDefinition;
import com.nd.pad.icr.model.state.ActivityInfo;
import com.nd.pad.icr.model.state.StateDefinition;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.UuidUtils;
import com.nd.pad.icr.utils.log.LogTag;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 一堂课内的一组流程，一个课堂活动执行一组相关操作，所有课堂活动必须派生自本类。
 */
public abstract class BaseActivity {

	/**
	 * 日志标签
	 */
	private static final LogTag[] logTags = new LogTag[] { LogTag.CLASS_ACTIVITY };

	/**
	 * 活动结果代码
	 */
	private int exitCode = 0;

	/**
	 * 属组该组的上级活动。
	 */
	private BaseActivity parent;

	/**
	 * 组内所有子活动集合
	 */
	private List<BaseActivity> children = new ArrayList<BaseActivity>();

	/**
	 * 活动的流水号。活动实例以该流水号进行区分。
	 */
	private String activityId = UuidUtils.randomUuid();

	/**
	 * 目标活动的活动ID
	 */
	private String targetActivityId;

	/**
	 * 活动类型，取自类注解。
	 */
	private ActType activityType;

	/**
	 * 活动的信息注解
	 */
	private ActivityDefinition activityInfo;

	/**
	 * 控制器，引用以实现控制一些对其它活动的操作
	 */
	protected ClassActivityManager activityManager;

	/**
	 * 当前活动的状态
	 */
	protected StateDefinition state;

	/**
	 * 从类注解中读取活动信息及活动类型
	 */
	protected BaseActivity() {
		if (activityInfo != null)
			return;

		// getClass() returns the concrete subclass, so the annotation read is the one on the class
		// actually instantiated. Without the annotation, activityInfo and activityType stay null,
		// and toString prints null for the type.
		for (Annotation t : getClass().getAnnotations()) {
			if (t.annotationType() == ActivityDefinition.class) {
				activityInfo = (ActivityDefinition) t;
				activityType = activityInfo.activityType();
				break;
			}
		}
	}

	/**
	 * 设置ActivityManager
	 * 
	 * @param activityManager
	 *            上级引擎引用
	 */
	public void setActivityManager(ClassActivityManager activityManager) {
		this.activityManager = activityManager;
	}

	/**
	 * 获取该实引绑定的注解
	 * 
	 * @return 相应注解
	 */
	public final ActivityDefinition getActivityInfo() {
		return activityInfo;
	}

	/**
	 * 获取当前活动的类型枚举值
	 * 
	 * @return 当前活动的类型枚举值
	 */
	public final ActType getActivityType() {
		return activityType;
	}

	/**
	 * 获取当前活动实例的流水号
	 * 
	 * @return 其活动ID
	 */
	public final String getActivityId() {
		return activityId;
	}

	/**
	 * 设置该活动的父活动
	 * 
	 * @param cls
	 *            其上级活动，如果该活动没有上级则传null
	 */
	protected final void setParent(BaseActivity cls) {
		parent = cls;
	}

	/**
	 * 获取该活动的父活动
	 * 
	 * @return 该活动的父活动
	 */
	public final BaseActivity getParent() {
		return parent;
	}

	/**
	 * 判断该活动是否还包含枝下的活动
	 * 
	 * @return 如果包含子活动则返回true，否则返回 false
	 */
	public final boolean hasChildren() {
		return !children.isEmpty();
	}

	/**
	 * 在该活动下新增子活动
	 * 
	 * @param cls
	 *            新活动的实例
	 * @return 是否添加成功
	 */
	public final boolean addChild(BaseActivity cls) {
		if (cls == null)
			return false;

		IcrLog.logTaggedDebugFile(logTags, "活动" + this + "增加了子活动" + cls);

		// Does not set the child's parent, so callers must also call setParent for end to detach
		// the child. The same instance can be added twice, and removeChild then drops only one
		// occurrence.
		children.add(cls);

		return true;
	}

	/**
	 * 从该活动下移去子活动
	 * 
	 * @param cls
	 *            他先前在该组件下的实例引用
	 * @return 是否移除成功
	 */
	public final boolean removeChild(BaseActivity cls) {
		if (cls == null || !children.contains(cls))
			return false;

		IcrLog.logTaggedDebugFile(logTags, "活动" + this + "移除了子活动" + cls);

		children.remove(cls);

		return true;
	}

	/**
	 * 获取子活动迭代器
	 * 
	 * @return 子活动迭代器
	 */
	public final Iterator<BaseActivity> getChildrenIterator() {
		// Returns a live iterator. If a child ends during iteration, removeChild changes the list
		// and the ArrayList iterator throws ConcurrentModificationException; getSafeChildren gives
		// a copy for that case.
		return children.iterator();
	}

	/**
	 * 判断BaseActivity实例是否处于激活态
	 * 
	 * @return 如果处于激活态则返回true，否则返回false
	 */
	public final boolean isActive() {
		// Active means the manager currently holds this id. setActivityManager must be called
		// first; otherwise this throws NullPointerException, as do start and end.
		return activityManager.getActivityById(getActivityId()) != null;
	}

	/**
	 * 用于实现活动对象的初始化工作
	 */
	public void onCreate() {

	}

	/**
	 * 类初始化方法，调用该方法即触发了初始化过程
	 */
	public final void initialize() {
		IcrLog.logTaggedDebugFile(logTags, "初始化活动" + this);
		onCreate();
	}

	/**
	 * 以CREATE触发类型启动该活动
	 *
	 * @return 是否启动成功
	 */
	public final boolean start() {
		return start(new TriggerCondition(TriggerType.CREATE));
	}

	/**
	 * 查询该活动是否可以启动
	 *
	 * @param context
	 *            触发条件
	 * @return 是否允许启动
	 */
	protected boolean canStart(TriggerCondition context) {
		return true;
	}

	/**
	 * 在成功启动之后被调用
	 * 
	 * @param context
	 *            触发条件
	 */
	protected void onStarted(TriggerCondition context) {

	}

	/**
	 * 查询该活动是否处于可中止的状态。
	 * 
	 * @param condition
	 *            触发条件
	 * @return 是否处于可中止的状态。
	 */
	protected boolean canStop(TriggerCondition condition) {
		return true;
	}

	/**
	 * 查询该活动是否处于可正常结束的状态。
	 * 
	 * @param condition
	 *            触发条件
	 * @return 是否处于可结束的状态。
	 */
	protected boolean canEnd(TriggerCondition condition) {
		return true;
	}

	/**
	 * 按触发条件启动该活动，检查失败时以START_FAIL_STOP中止
	 * 
	 * @return 执行成功返回true，执行失败返回false
	 */
	public final boolean start(TriggerCondition context) {
		IcrLog.logTaggedDebugFile(logTags, "尝试启动活动" + this + "，" + context);

		// 启动前，活动根据触发启动上下文进行检查
		boolean success = canStart(context);

		if (success) {
			// If activateActivity returns false, start returns false without calling onStarted and
			// without taking the stop path below.
			success = activityManager.activateActivity(this);// 转向-activateActivity()
			if (success) {
				// 启动成功后，回调该方法
				onStarted(context);
			}
		} else {
			IcrLog.logTaggedDebugFile(logTags, "启动活动" + this + "失败");
			// A failed start is routed through stop, so canStop and canEnd still apply. When both
			// pass, end detaches the activity from its parent and calls deactivateActivity even
			// though it was never activated.
			stop(new TriggerCondition(TriggerType.START_FAIL_STOP));
		}

		return success;
	}

	/**
	 * 中止一个活动的处理过程
	 * 
	 * @param context
	 *            触发中止的上下文条件
	 * @return 是否中止成功
	 */
	public final boolean stop(TriggerCondition context) {
		IcrLog.logTaggedDebugFile(logTags, "尝试中止活动" + this + "，" + context);

		boolean bCanStop = canStop(context);
		if (bCanStop) {
			// stop reports success only when both canStop and canEnd accept.
			bCanStop = end(context);
		} else {
			IcrLog.logTaggedDebugFile(logTags, "中止活动" + this + "失败");
		}

		return bCanStop;
	}

	/**
	 * 正常结束该活动，以FINISH触发类型执行end
	 * 
	 * @return 是否结束成功。
	 */
	public final boolean finish() {
		// Skips canStop, so a normal finish is checked only by canEnd.
		return end(new TriggerCondition(TriggerType.FINISH));
	}

	/**
	 * 结束与中止共用的函数
	 * 
	 * @return 执行成功返回true，执行失败返回false
	 */
	public final boolean end(TriggerCondition context) {
		IcrLog.logTaggedDebugFile(logTags, "尝试结束活动" + this + "，" + context);

		// 结束前，活动根据触发启动上下文进行检查
		boolean success = canEnd(context);

		if (success) {
			// The activity is detached from its parent before it is deactivated. Its own children
			// are not ended here and keep their parent reference.
			if (parent != null) {
				IcrLog.logTaggedDebugFile(logTags, "从父活动" + parent + "中移除子活动" + this);
				parent.removeChild(this);
			}
			activityManager.deactivateActivity(this);// 转向-deactivateActivity()

			IcrLog.logTaggedDebugFile(logTags, "结束活动" + this + "完成");
		}

		return success;
	}

	/**
	 * 设置活动结果代码
	 * 
	 * @param exitCode
	 *            结果代码
	 */
	protected final void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}

	/**
	 * 获取该活动的结果
	 * 
	 * @return 该活动的结果值，如果未设置则返回0
	 */
	public final int getExitCode() {
		return exitCode;
	}

	/**
	 * 获取该活动的目标活动活动Id
	 * 
	 * @return 该活动的目标活动活动Id，如果未设置则返回空
	 */
	public final String getTargetActivityId() {
		return targetActivityId;
	}

	/**
	 * 设置该活动的目标活动Id
	 * 
	 * @param targetActivityId
	 *            目标Id
	 */
	public final void setTargetActivityId(String targetActivityId) {
		this.targetActivityId = targetActivityId;
	}

	/**
	 * 获取当前状态
	 *
	 * @return 当前状态
	 */
	public final StateDefinition getState() {
		return state;
	}

	/**
	 * 设置状态
	 *
	 * @param state 状态实例
	 * @return 是否设置成功
	 */
	public final synchronized boolean setState(StateDefinition state) {
		// The first state is always accepted. After that, the current state decides: if
		// isAllowChangeToState returns false for the new state, the state is unchanged and the
		// method returns false. The method is synchronized so two callers cannot both pass the
		// check against the same old state.
		if (this.state != null && !this.state.isAllowChangeToState(state)) {
			return false;
		}
		this.state = state;

		return true;
	}


	//============================各种回调函数==========================


	/**
	 * 网络消息监听查询接口
	 * 
	 * @param userId
	 *            用户id
	 * @return 网络消息监听器实例，默认返回null
	 */
	public CommandReceiveListener queryNetwork(long userId) {
		// The default returns null; subclasses override it to supply a listener for the given
		// user.
		return null;
	}

	/**
	 * 网络数据监听查询接口
	 * 
	 * @param message
	 *            发起方发送数据网络消息
	 * @return 网络数据监听器实例
	 */
	public DataReceiveListener queryNetwork(long source, NetworkMessage message) {
		return null;
	}

	/**
	 * 网络数据监听查询接口
	 * 
	 * @param message
	 *            发起方发送数据网络消息
	 * @param fileKey
	 *            文件key
	 * @return 文件接收器实例
	 */
	public FileReceiveListener queryNetworkWithKey(long source, String fileKey, NetworkMessage message) {
		return null;
	}

	/**
	 * 供子类覆盖的回调，默认不做处理
	 */
	public void onIdle() {

	}

	

	/**
	 * 返回当前状态相关的数据
	 * @return String格式的状态Data数据
	 */
	public String getStateData() {
		return null;
	}

	/**
	 * 获取子活动的数组副本
	 *
	 * @return 子活动数组，如果为空则返回容量为0的数组
	 */
	public final BaseActivity[] getSafeChildren() {

		BaseActivity[] acts;

		// Copies the children into a new array, so callers can end children while looping without
		// touching the live list. For example, two children give a two-element array and no
		// children give an array of length zero.
		if (children == null || children.isEmpty()) {
			acts = new BaseActivity[0];
		} else
			acts = children.toArray(new BaseActivity[children.size()]);

		return acts;
	}

	@Override
	public String toString() {
		// Used in every log line of this class; it identifies the instance by its type and its
		// per-instance activityId.
		return "【课堂活动{" +
				activityType +
				", actId=" + activityId + '}' +
				'】';
	}

	/**
	 * 处理结构变更事件
	 * @param activityInfo 结构变更消息
	 */
	public void onStateEvent(ActivityInfo activityInfo){

	}
}
