/*
 * Keeps one robot player's view of a Changsha mahjong game and answers the server for it. The
 * command handlers (811 full hand, 819 drawn card, 812, 820) fill the per-instance card lists and
 * the static fields. actionCard then answers the offered actions with a 612 request, and outCard
 * picks a discard and sends it with a 611 request. The lists can be saved to a Redis hash keyed by
 * connection id and restored from it. Every request built here carries the static session and
 * token joined by a comma, so those must be set before any send.
 */
package robot.handler;

import com.robot.Util;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;

import taurus.client.Message;
import taurus.client.TaurusClient;
import taurus.util.CardUtil;
import taurus.util.ChangShaSuanFaTest;
import taurus.util.ChangshaWinSplitCard;

public class HuNanChangShaHandler {

	/**
	 * Set by drawCard from command 812; static, so it is shared by every handler instance.
	 */
	public static int changShaCard =0;
	public static boolean isTinChi = false;
	public static  boolean isTinPeng = false;
	private final static Logger log = Logger.getLogger(HuNanChangShaHandler.class);
	/**
	 * The robot's concealed hand; the analysis calls, the action choices and the discard choice
	 * all read and change this one list in place.
	 */
	private final List<Integer> changShaCardInhand = new ArrayList<>();
	private final List<Integer> changShaCardInhandgang = new ArrayList<>();
	/**
	 * The robot's own discards, sent back as outcard_list; a card is removed again when a
	 * non-robot player claims it in shanchuchuguopai.
	 */
	private final List<Integer> changShachuguopai = new ArrayList<>();
	private final Map<Integer,Integer> chuGuoPainum = new HashMap<>();
	/**
	 * Meld lists passed into every ChangShaSuanFaTest evaluation; within this class they are
	 * filled only by restoreFromRedis.
	 */
	private final List<Integer> gangdepai = new ArrayList<>();
	private final List<Integer> pongGroup = new ArrayList<>();
	private final List<Integer> chowGroup = new ArrayList<>();
	/**
	 * Updated by changePlayer on command 820 and shared across all instances.
	 */
	public static int seat = 0;
	public static int playerId = 0;
	public static int cardToOut1 = 0;
	/**
	 * Joined with token as "session,token" in the session parameter of every request sent.
	 */
	public static String session = "";
	public static String token = "";

	/**
	 * One analyzer shared by all instances; getCard stores each drawn card on it before analysing
	 * the hand.
	 */
	private static final ChangShaSuanFaTest changShaSuanFaTest = new ChangShaSuanFaTest();

	public List<Integer> getChangShaCardInhand(){
		return changShaCardInhand;
	}

	public List<Integer> getGangdepai(){
		return gangdepai;
	}

	public List<Integer> getChangShaCardInhandgang(){
		return changShaCardInhandgang;
	}

	public List<Integer> getPongGroup(){
		return pongGroup;
	}

	public List<Integer> getChowGroup(){
		return chowGroup;
	}

	public List<Integer> getChuGuoCardInhand(){
		return changShachuguopai;
	}

	public Map<Integer,Integer> getChuGuoPainum(){return chuGuoPainum;}

	//牌局状态按connecId存入Redis：手牌、出过的牌、吃碰杠的牌
	private static String redisKey(String connecId){
		// The braces make a Redis Cluster hash tag, so every robot's key hashes to the same slot.
		return "{robotcard}:"+connecId;
	}

	/**
	 * Writes each of the five lists as its List.toString form, e.g. "[11, 12, 13]", into one field
	 * of the hash; hset with a map overwrites only those fields.
	 */
	public void saveToRedis(String connecId){
		Map<String,String> state = new HashMap<>();
		state.put("hand",changShaCardInhand.toString());
		state.put("out",changShachuguopai.toString());
		state.put("gang",gangdepai.toString());
		state.put("pong",pongGroup.toString());
		state.put("chow",chowGroup.toString());
		// try-with-resources returns the pooled connection even if the write fails.
		try(Jedis jedis = Redis.use("group1_db2").getJedis()){
			jedis.hset(redisKey(connecId),state);
		}
	}

	//找到保存的状态时恢复并返回true
	public boolean restoreFromRedis(String connecId){
		Map<String,String> state;
		try(Jedis jedis = Redis.use("group1_db2").getJedis()){
			state = jedis.hgetAll(redisKey(connecId));
		}
		// hgetAll gives an empty map when the key does not exist, so an empty result means nothing
		// was saved.
		if(state.isEmpty()){
			return false;
		}
		// fill clears each list first, so a restore replaces the current state rather than
		// appending to it.
		fill(changShaCardInhand,state.get("hand"));
		fill(changShachuguopai,state.get("out"));
		fill(gangdepai,state.get("gang"));
		fill(pongGroup,state.get("pong"));
		fill(chowGroup,state.get("chow"));
		return true;
	}

	/**
	 * Undoes the toString form: "[11, 12]" loses its brackets and spaces to become "11,12", then
	 * splits into 11 and 12; "[]" becomes "", whose single empty piece is skipped.
	 */
	private static void fill(List<Integer> list,String saved){
		list.clear();
		for (String card : saved.replaceAll("[\\[\\] ]","").split(",")) {
			if(!card.isEmpty()){
				list.add(Integer.parseInt(card));
			}
		}
	}

	/**
	 * Deletes the whole hash, so a later restoreFromRedis for this id returns false.
	 */
	public static void removeFromRedis(String connecId){
		try(Jedis jedis = Redis.use("group1_db2").getJedis()){
			jedis.del(redisKey(connecId));
		}
	}

	/**
	 * Replaces contents rather than the list object, so references handed out by the getters stay
	 * valid.
	 */
	public void updateHandCard(List<Integer> cards){
		changShaCardInhand.clear();
		changShaCardInhand.addAll(cards);
	}

	public void updateOutCard(List<Integer> cards){
		changShachuguopai.clear();
		changShachuguopai.addAll(cards);
	}
	
	/**
	 * Only command 812 is handled; the card is recorded in the static field and the hand is not
	 * changed.
	 */
	public static void drawCard(String command, Message message) {
		if (command.equalsIgnoreCase("812")) {
			ITObject param = message.param;
			if(param==null){
				return;
			}
			changShaCard = param.getInt("card");
		}
	}
	//摸到的牌加入手牌并分析手牌
	public void getCard(String command,Message message){
		// Acts only on 819 messages that carry a player value; the drawn card is appended to the
		// hand and the whole hand is re-analysed.
		if (command.equalsIgnoreCase("819")) {
			ITObject param = message.param;
			if(param==null){
				return;
			}
			if(param.getInt("player")!=null){
				int drawnCard = param.getInt("card");
				changShaSuanFaTest.drawnCards = drawnCard;
				changShaCardInhand.add(drawnCard);
				changShaSuanFaTest.analyzeHand(changShaCardInhand);
			}
		}
	}

	/**
	 * Command 811 replaces the whole hand with card_list, discarding whatever was held before.
	 */
	public void cardInHead(String command, Message message, TaurusClient client) {
		if (command.equalsIgnoreCase("811")) {
			ITObject param = message.param;
			if(param==null){
				return;
			}
			ITArray cardList= param.getTArray("card_list");
			changShaCardInhand.clear();
			for (int i = 0; i <cardList.size() ; i++) {
				changShaCardInhand.add(cardList.getInt(i));
			}

		}
	}
	
	/**
	 * Chooses a reply to the server's tip_list, and every path sends one 612 request whose id is
	 * either the chosen tip's id or 0 to pass. The first loop settles type 6 and weight-4 gang
	 * tips, in tip order. Next, chow (type 1) and pong (type 2) tips are scored. Last, weight-3
	 * tips are checked against a normal win split.
	 */
	public  void actionCard(ITObject param,TaurusClient client) {
		int id ;
		int card;
		int type ;
		int weight;
		ITArray tipList  = param.getTArray("tip_list");
		log.info("tipList"+tipList);
		ITObject params = TObject.newInstance();

		ITObject tmp ;
		int beforeIsDahu = 0;
		//id -> weight,opcard
		Map<Integer,ITObject> idObject;
		List<Integer> yupanhandcard;
		//当前手牌是否已听牌
		boolean beforelisten ;
		//听牌时能胡的所有的牌
		List<Integer> shifoutingpai;
		int jutingnum;
		List<Integer> gangusecars;


		// Snapshot of the hand before any action; the scoring and win checks read this copy while
		// changShaCardInhand may be changed by an accepted action.
		yupanhandcard = new ArrayList<>(changShaCardInhand);
		// A non-empty list of winning cards means the hand is already listening.
		shifoutingpai = ChangShaSuanFaTest.handscardshifoutingpai(changShaCardInhand,chowGroup,pongGroup,gangdepai);
		beforelisten = false;
		if(!shifoutingpai.isEmpty()){
			beforelisten = true;
		}

		for (int i = 0; i <tipList.size() ; i++) {
			TObject tip = (TObject) tipList.get(i).getObject();
			type = tip.getInt("type");
			id = tip.getInt("id");
			weight = tip.getInt("weight");
			card = tip.getInt("card");

			// A type 6 tip is accepted at once, without checking the rest of the list.
			if(type == 6){
				params.putString("session",HuNanChangShaHandler.session+","+HuNanChangShaHandler.token);
				params.putInt("qi",0);
				params.putInt("id",id);
				client.send("612",params,(response -> {

				}));
				return;
			}
			//有杠时，杠后仍听牌且还有能胡的牌才杠，否则过
			if((type == 5||type == 3||type == 4) && weight==4){
				// Trial copy, so the cards a gang would use are removed from the real hand only
				// once the gang is accepted.
				gangusecars = new ArrayList<>(changShaCardInhand);
				// The number of hand cards removed per gang type is 3 for type 3, 4 for type 4 and
				// 1 for type 5; e.g. type 3 on card 15 drops three 15s from the copy before the
				// listening check.
				if(type == 3){
					Util.removeCard(gangusecars,card,3);
					shifoutingpai= ChangShaSuanFaTest.handscardshifoutingpai(gangusecars,chowGroup,pongGroup,gangdepai);
					log.info(shifoutingpai);
					if(!shifoutingpai.isEmpty()){
						List<Integer> allList = new ArrayList<>();
						allList.addAll(changShaCardInhand);
						allList.addAll(changShachuguopai);
						// Counts against the robot's own hand plus its discards; a result of 0
						// makes the robot pass with id 0.
						jutingnum = ChangShaSuanFaTest.getTingPainum(shifoutingpai,allList );
						if(jutingnum == 0){
							params.putString("session",HuNanChangShaHandler.session+","+HuNanChangShaHandler.token);
							params.putInt("qi",0);
							params.putInt("id",0);
							client.send("612",params,(response -> {

							}));
							return;
						}
						// Applies to the real hand the same removal that was tried on the copy, so
						// the kept hand matches the server's after the gang.
						Util.removeCard(changShaCardInhand,card,3);
						params.putString("session",HuNanChangShaHandler.session+","+HuNanChangShaHandler.token);
						params.putInt("qi",0);
						params.putInt("id",id);
						client.send("612",params,(response -> {

						}));
						return;
					}else {
						params.putString("session",HuNanChangShaHandler.session+","+HuNanChangShaHandler.token);
						params.putInt("qi",0);
						params.putInt("id",0);
						client.send("612",params,(response -> {

						}));
						return;
					}
				}

				if(type ==4){
					Util.removeCard(gangusecars,card,4);
					shifoutingpai= ChangShaSuanFaTest.handscardshifoutingpai(gangusecars,chowGroup,pongGroup,gangdepai);
					if(!shifoutingpai.isEmpty()){
						List<Integer> allList = new ArrayList<>();
						allList.addAll(changShaCardInhand);
						allList.addAll(changShachuguopai);
						jutingnum = ChangShaSuanFaTest.getTingPainum(shifoutingpai,allList );
						if(jutingnum == 0){
							params.putString("session",HuNanChangShaHandler.session+","+HuNanChangShaHandler.token);
							params.putInt("qi",0);
							params.putInt("id",0);
							client.send("612",params,(response -> {

							}));
							return;
						}
						Util.removeCard(changShaCardInhand,card,4);
						params.putString("session",HuNanChangShaHandler.session+","+HuNanChangShaHandler.token);
						params.putInt("qi",0);
						params.putInt("id",id);
						client.send("612",params,(response -> {

						}));
						return;
					}else {
						params.putString("session",HuNanChangShaHandler.session+","+HuNanChangShaHandler.token);
						params.putInt("qi",0);
						params.putInt("id",0);
						client.send("612",params,(response -> {

						}));
						return;
					}
				}

				if(type == 5){
					Util.removeCard(gangusecars,card,1);
					shifoutingpai= ChangShaSuanFaTest.handscardshifoutingpai(gangusecars,chowGroup,pongGroup,gangdepai);
					if(!shifoutingpai.isEmpty()){
						List<Integer> allList = new ArrayList<>();
						allList.addAll(changShaCardInhand);
						allList.addAll(changShachuguopai);
						jutingnum = ChangShaSuanFaTest.getTingPainum(shifoutingpai,allList );
						if(jutingnum == 0){
							params.putString("session",HuNanChangShaHandler.session+","+HuNanChangShaHandler.token);
							params.putInt("qi",0);
							params.putInt("id",0);
							client.send("612",params,(response -> {

							}));
							return;
						}
						Util.removeCard(changShaCardInhand,card,1);
						params.putString("session",HuNanChangShaHandler.session+","+HuNanChangShaHandler.token);
						params.putInt("qi",0);
						params.putInt("id",id);
						client.send("612",params,(response -> {

						}));
						return;
					}else {
						params.putString("session",HuNanChangShaHandler.session+","+HuNanChangShaHandler.token);
						params.putInt("qi",0);
						params.putInt("id",0);
						client.send("612",params,(response -> {

						}));
						return;
					}
				}
			}

		}


		// Win category of the pre-action hand; a 13-card hand that is already listening is forced
		// to 5 whatever checkDahu returned.
		beforeIsDahu=ChangShaSuanFaTest.checkDahu(yupanhandcard,chowGroup,pongGroup,gangdepai);
		if(yupanhandcard.size()==13&&beforelisten){
			beforeIsDahu = 5;
		}
		// One list instance shared by every scoring call in the loop below.
		List<Integer> shengxiacards = new ArrayList<>();
		Map<Integer,ITObject> pingfenResult  = new HashMap<>();
		idObject  = new HashMap<>();
		for (int i = 0; i <tipList.size() ; i++) {
			TObject tip = (TObject) tipList.get(i).getObject();
			type = tip.getInt("type");
			id = tip.getInt("id");
			weight = tip.getInt("weight");
			card = tip.getInt("card");
			ITArray opcard = tip.getTArray("opcard");

			if(type == 6){
				params.putString("session",HuNanChangShaHandler.session+","+HuNanChangShaHandler.token);
				params.putInt("qi",0);
				params.putInt("id",id);
				client.send("612",params,(response -> {

				}));
				return;
			}

			//评分，还要输出要那几张牌
			tmp = new TObject();
			// Only chow and pong tips are scored; other types leave tmp empty and so never enter
			// pingfenResult.
			switch (type){
				case 1:
					tmp = ChangShaSuanFaTest.pingguChi(beforelisten, card, opcard, yupanhandcard, beforeIsDahu, shengxiacards,chowGroup,pongGroup,gangdepai,changShachuguopai);
					break;
				case 2:
					tmp = ChangShaSuanFaTest.pingguPeng(beforelisten, card, opcard, yupanhandcard, beforeIsDahu, shengxiacards,chowGroup,pongGroup,gangdepai,changShachuguopai);
					break;
				default:
					break;
			}
			if(tmp.size()>0){
				pingfenResult.put(id,tmp);
			}
			// Weight and opcard are kept for every tip, so the hand can be updated once suanfen
			// picks an id.
			ITObject sj = new TObject();
			sj.putInt("weight",weight);
			sj.putTArray("opcard",opcard);
			idObject.put(id,sj);
		}
		log.info(pingfenResult);
		if(!pingfenResult.isEmpty()){
			// suanfen returns the winning tip id; 0 means that passing scored best.
			int changeid = ChangShaSuanFaTest.suanfen(pingfenResult);
			log.info("changeid:"+changeid);
			if(changeid == 0){
				params.putString("session",HuNanChangShaHandler.session+","+HuNanChangShaHandler.token);
				params.putInt("qi",0);
				params.putInt("id",0);
				client.send("612",params,(response -> {

				}));
				return;
			}
			for(Map.Entry <Integer,ITObject> entry :idObject.entrySet()){
				if(entry.getKey() == changeid) {
					tmp = entry.getValue();
					if (tmp.getInt("weight") == 2) {
						ITArray outcards = tmp.getTArray("opcard");
						for (int i2 = 0; i2 < outcards.size(); i2++) {
							Util.removeCard(changShaCardInhand, outcards.getInt(0), 2);
						}
					} else if (tmp.getInt("weight") == 1) {
						// For a weight-1 choice, each opcard card is removed once; e.g. opcard
						// [12,13] for a chow removes one 12 and one 13.
						ITArray outcards = tmp.getTArray("opcard");
						for (int i2 = 0; i2 < outcards.size(); i2++) {
							Util.removeCard(changShaCardInhand, outcards.getInt(i2), 1);
						}
					}
				}
			}
			params.putString("session",HuNanChangShaHandler.session+","+HuNanChangShaHandler.token);
			params.putInt("qi",0);
			params.putInt("id",changeid);
			client.send("612",params,(response -> {

			}));
			return;
		}else {
			//weight = 3 检测是不是要胡牌
			for (int i = 0; i <tipList.size() ; i++) {
				TObject tip = (TObject) tipList.get(i).getObject();
				type = tip.getInt("type");
				id = tip.getInt("id");
				weight = tip.getInt("weight");
				card = tip.getInt("card");
				Map<String,Object> map= new HashMap<>();
				List<Integer> tmpChangSch = new ArrayList<>(yupanhandcard);
				// Runs the normal win split on a copy of the pre-action hand; the result does not
				// depend on the tip, so the first weight-3 tip reached with a non-empty map
				// decides.
				ChangshaWinSplitCard.checkNormalHu(tmpChangSch,map);
				System.out.println("map:"+map);
				if(map.isEmpty()||weight!=3){
					continue;
				}
				// More than two remaining melds accepts the tip, e.g. 3 accepts and 2 passes; gang
				// types also drop their 3, 4 or 1 cards from the hand.
				if(Integer.parseInt(map.get("remainingMelds").toString())>2){
					params.putString("session",HuNanChangShaHandler.session+","+HuNanChangShaHandler.token);
					params.putInt("qi",0);
					params.putInt("id",id);
					if(type == 3){
						Util.removeCard(changShaCardInhand,card,3);
					}
					if(type == 4){
						Util.removeCard(changShaCardInhand,card,4);
					}
					if(type == 5){
						Util.removeCard(changShaCardInhand,card,1);
					}
					client.send("612",params,(response -> {

					}));
					return;
				}

				params.putString("session",HuNanChangShaHandler.session+","+HuNanChangShaHandler.token);
				params.putInt("qi",0);
				params.putInt("id",0);
				client.send("612",params,(response -> {

				}));
				return;

			}
		// Reached when no weight-3 tip produced a split, so the robot passes.
		params.putString("session",HuNanChangShaHandler.session+","+HuNanChangShaHandler.token);
		params.putInt("qi",0);
		params.putInt("id",0);
		client.send("612",params,(response -> {

		}));
		}
	}
	
	/**
	 * Flattens every list in the five maps into one list of cards already shown on the table,
	 * which outCardSuanFa uses with the robot's hand and melds to pick a discard.
	 */
	public void  outCard(TaurusClient client,Map<Integer,List<Integer>> playerOutcardsMap,Map<Integer,List<Integer>> playerchisMap,
						 Map<Integer,List<Integer>> playerpengsMap,Map<Integer,List<Integer>> playermingsMap,Map<Integer,List<Integer>> playerzisMap){
		List<Integer> resultList = new ArrayList<>();
			for (List<Integer> list : playerOutcardsMap.values()) {
				for (Integer element : list) {
					resultList.add(element);
				}
			}

			for (List<Integer> list : playerchisMap.values()) {
				for (Integer element : list) {
					resultList.add(element);
				}
			}
			for (List<Integer> list : playerpengsMap.values()) {
				for (Integer element : list) {
					resultList.add(element);
				}
			}
			for (List<Integer> list : playermingsMap.values()) {
				for (Integer element : list) {
					resultList.add(element);
				}
			}
			for (List<Integer> list : playerzisMap.values()) {
				for (Integer element : list) {
					resultList.add(element);
				}
			}
		ITObject params = TObject.newInstance();
		// With an empty hand nothing is sent.
		if(!changShaCardInhand.isEmpty()){
			ChangShaSuanFaTest changShaSuanFaTest = new ChangShaSuanFaTest();
			String cardStr = changShaSuanFaTest.outCardSuanFa(changShaCardInhand, pongGroup,chowGroup,gangdepai,resultList);
			int cardToOut;
			try {
				 cardToOut = Integer.parseInt(cardStr);
			} catch (NumberFormatException e) {
				 // If the algorithm's string is not a number, the first card of the hand is played
				 // instead.
				 cardToOut = changShaCardInhand.get(0);
			}
			params.putInt("card",cardToOut);
			// outcard_list holds only the discards made before this one and is left out when there
			// are none.
			int outCountBefore =changShachuguopai.size();
			if(outCountBefore >= 1){
				List<Integer> cardsToSend = changShachuguopai.subList(0, outCountBefore);
				params.putTArray("outcard_list", CardUtil.maJiangToTArray(cardsToSend));
			}
			// card_list is serialised before the removal below, so it still includes the card
			// being played.
			params.putTArray("card_list",CardUtil.maJiangToTArray(changShaCardInhand));
// 只移除一次
			changShachuguopai.add(cardToOut); // 将cardToOut添加到出过的牌列表中
			// Integer.valueOf selects remove(Object), which drops the first card with that value;
			// remove(int) would treat the card value as a list position.
			changShaCardInhand.remove(Integer.valueOf(cardToOut)); // 从changShaCardInhand列表中删除cardToOut

			params.putString("session",HuNanChangShaHandler.session+","+HuNanChangShaHandler.token);
			client.send("611",params,(response -> {

			}));
		}
	}
	//非机器人玩家吃碰杠了这张牌时，从出过的牌中移除
	public void shanchuchuguopai(ITObject param){
		if(param==null){
			return;
		}
		Integer card = param.getInt("card");//当前有人要碰的牌
		Integer type = param.getInt("type");//操作类型
		Integer playerid = param.getInt("playerid");
		// Robot account ids are read from the database on every call, so a newly flagged account
		// takes effect at once.
		String sql="SELECT id FROM `account` WHERE jiqiren=9998";
		try {
			ITArray robotIds = DataBase.use().executeQueryByTArray(sql);
			List<Integer> robotIdsList = new ArrayList<>();
			for (int j = 0; j <robotIds.size() ; j++) {
				robotIdsList.add(robotIds.getTObject(j).getInt("id"));
			}
			if(!robotIdsList.contains(playerid)){
				// Claims of types 1, 2, 3 and 5 remove one copy of the card from the robot's
				// discards; a claim by any robot account leaves them unchanged.
				if (type == 2||type == 3||type == 5||type == 1) {
					getChuGuoCardInhand().remove(card);
				}
			}
		} catch (SQLException e) {
			// On a database error the stack trace is printed and the discards are left unchanged.
			e.printStackTrace();
		}
		}

	//更换seat
	public static void changePlayer(String command, Message message) {
		// Command 820 updates the static seat, which every handler instance shares.
		if (command.equalsIgnoreCase("820")) {
			ITObject param = message.param;
			if(param==null){
				return;
			}
			seat = param.getInt("seat");
		}
	}
}
