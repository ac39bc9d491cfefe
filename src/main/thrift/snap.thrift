// The SnapService interface between the app and its server.
// Status codes travel as i32 results, SnapUser.actionResult or SnapMessage.status:
// 200 ok, 600 nickname exists, 602 SMS already sent, 610 already bound, 611 ID exists,
// 612 wrong password, 613 no such user, 614 no phone bound, 615 wrong code, 616 duplicate post,
// 617 item locked, 620 message refused, 621 sender blacklisted. Pages start at 1.
namespace java com.quabetec.service

struct SnapUserDetail {
  1: i64 userId,
  2: string signature,
  3: string nickName,
  4: string personalSign,
  5: string userEmail,
  6: string userPhone
}

struct SnapUser {
  1: i64 userId,
  2: string signature,
  3: string nickName,
  4: string nominalId,
  5: string headUrl,
  6: string bgPicUrl,
  7: string personalSign,
  8: string attentionCount,
  9: string fansCount,
  10: string picCount,
  11: string friendCount,
  12: string score,
  13: i32 identityType,
  14: i32 actionResult,
  15: SnapUserDetail snapUserDetail,
  16: bool isMyAttention
}

struct SmallSnapUser {
  1: i64 userId,
  2: string userName,
  3: string headUrl,
  4: i32 attentionType,
  5: i32 recommendTag,
  6: string pubTime,
  7: i32 identityType
}

struct SnapComment {
  1: i64 commentId,
  2: i64 userId,
  3: string userName,
  4: string headUrl,
  5: string content,
  6: string contentUrl,
  7: string pubTime,
  8: i64 toId,
  9: string toUserName
}

struct SnapItemType {
  1: i64 typeId,
  2: string typeName,
  3: string picUrl,
  4: string className,
  5: i32 typeChannelId
}

struct SnapLabelPosition {
  1: i64 labelid,
  2: string labelname,
  3: i32 labeltype,
  4: i32 layouttype,
  5: double x,
  6: double y,
  7: bool official
}

struct SnapItem {
  1: i64 itemId,
  2: i64 userId,
  3: string itemName,
  4: string userName,
  5: string headUrl,
  6: i32 identityType,
  7: string picUrl,
  8: i32 itemWidth,
  9: i32 itemHeight,
  10: string pubTime,
  11: i32 recommendTag,
  12: i32 recommendCount,
  13: i32 commentCount,
  14: string pubPlace,
  15: list<SnapLabelPosition> labelList,
  16: list<SnapComment> snapComments,
  17: list<SnapItemType> itemTags,
  18: binary uploadPicBin
}

struct SnapLabel {
  1: i64 labelid,
  2: string labelname
}

struct SnapLabelDetail {
  1: i64 labelid,
  2: string lablename,
  3: string logo,
  4: string background,
  5: string introduction,
  6: i64 fanscount,
  7: i64 itemcount,
  8: string host,
  9: bool official,
  10: i32 labeltype,
  11: bool attention
}

struct SnapNotice {
  1: i32 noticeId,
  2: string headUrl,
  3: string titleContent,
  4: string content,
  5: i32 channelType,
  6: i32 nrCount,
  7: i64 aimId,
  8: i32 recommendTag,
  9: string pubTime,
  10: i32 noticeType
}

struct SnapNoticeSetting {
  1: i64 userId,
  2: string signature,
  3: bool allowFans,
  4: bool allowRecommend,
  5: bool allowComment,
  6: bool showSysMessage,
  7: bool showFansMessage,
  8: bool showRecommend,
  9: bool showComment
}

struct SnapMessage {
  1: i64 messageId,
  2: i64 userid,
  3: i64 toid,
  4: string username,
  5: string headUrl,
  6: string content,
  7: string pubTime,
  8: i32 status
}

struct SnapMessageInterFace {
  1: list<SnapMessage> snapMessages
}

struct SnapGuide {
  1: i32 x,
  2: i32 y,
  3: string backImageUrl,
  4: string logoUrl
}

service SnapService {
  // start and account
  SnapGuide getSnapGuide(),
  i32 doSendDownLoadAction(1: string deviceId, 2: string channel),
  SnapUser doRegisterWithSource(1: string nickName, 2: string deviceId, 3: i32 platform, 4: string token, 5: string channel),
  SnapUser doOauthLoginS(1: i32 oauthType, 2: i32 platform, 3: string openId, 4: string token),
  SnapUser doOauthRegisterS(1: i32 oauthType, 2: string openId, 3: string nickName, 4: binary headImage, 5: string deviceId, 6: i32 platform, 7: string token, 8: string channel),
  SnapUser doLoginS(1: string loginId, 2: string password, 3: i32 platform, 4: string token),
  SnapUser doSendSMS(1: string nominalId),
  SnapUser doVerifySMS(1: i64 userId, 2: string code),
  i32 resetPwd(1: i64 userId, 2: string signature, 3: string password),
  i32 doBindingXingeToken(1: i64 userId, 2: string signature, 3: i32 platform, 4: string xgToken, 5: string extra),
  i32 doBinding(1: i64 userId, 2: string signature, 3: string nominalId, 4: string password),
  i32 doChangeNominalId(1: i64 userId, 2: string signature, 3: string nominalId, 4: string password),
  i32 doChangePwd(1: i64 userId, 2: string signature, 3: string oldPassword, 4: string newPassword),
  i32 doEditMyInfoS(1: SnapUserDetail detail),
  string doEditHeadUrlS(1: i64 userId, 2: string signature, 3: binary image, 4: i32 op),
  string doEditBackground(1: i64 userId, 2: string signature, 3: binary image),
  string doDeleteBackGround(1: i64 userId, 2: string signature),

  // users and relations
  SnapUser getUserInfoByIdS(1: i64 userId),
  SnapUser getTaUserInfoByIdS(1: i64 userId, 2: i64 taUserId),
  SnapUser getTaUserInfoByNameS(1: i64 userId, 2: string nickName),
  i32 doAttentionS(1: i64 userId, 2: string signature, 3: i64 targetUserId),
  i32 disAttentionS(1: i64 userId, 2: string signature, 3: i64 targetUserId),
  list<SmallSnapUser> getRelationShipListS(1: i64 userId, 2: i32 type, 3: i32 count, 4: i32 page),
  list<SmallSnapUser> getTaRelationShipListS(1: i64 userId, 2: i64 taUserId, 3: i32 type, 4: i32 count, 5: i32 page),
  list<SmallSnapUser> getMyRelationAllListS(1: i64 userId),

  // items
  i32 doPubItemS(1: SnapItem item, 2: string signature),
  SnapItem getItemByIdS(1: i64 userId, 2: i64 itemId),
  list<SnapItem> getItemsByTimeS(1: i64 userId, 2: i32 count, 3: i32 page),
  list<SnapItem> getItemByType(1: i64 userId, 2: i32 typeId, 3: i32 count, 4: i32 page),
  list<SnapItem> getItemsByHostIdByPageS(1: i64 userId, 2: i64 hostUserId, 3: i32 count, 4: i32 page),
  list<SnapItem> getItemsByLabelIdByPageS(1: i64 userId, 2: i64 labelId, 3: i32 count, 4: i32 page),
  list<SnapItem> getItemsThumbByHostIdByPageS(1: i64 userId, 2: i64 hostUserId, 3: i32 count, 4: i32 page),
  list<SnapItem> getItemsThumbByLabelIdByPageS(1: i64 userId, 2: i64 labelId, 3: i32 count, 4: i32 page),
  list<SnapItem> getItemsThumbByNameByPageS(1: i64 userId, 2: string nickName, 3: i32 count, 4: i32 page),
  i32 doEditItemTitleS(1: i64 userId, 2: string signature, 3: i64 itemId, 4: string title),
  i32 doDeleteItemS(1: i64 userId, 2: string signature, 3: i64 itemId),
  i32 doReport(1: i64 userId, 2: i64 itemId, 3: i32 reasonType, 4: string reason),
  i32 doRecommendItemS(1: i64 userId, 2: string signature, 3: i64 itemId, 4: i32 recommendType),
  i32 cancelRecommendItemS(1: i64 userId, 2: string signature, 3: i64 itemId),
  list<SmallSnapUser> getRecommentdListById(1: i64 userId, 2: i64 itemId, 3: i32 count, 4: i32 page),
  SnapComment doCommentItemS(1: i64 userId, 2: string signature, 3: i64 itemId, 4: i64 toUserId, 5: string content, 6: binary image),
  i32 cancelCommentItemS(1: i64 userId, 2: string signature, 3: i64 commentId),
  list<SnapComment> getSnapCommentListS(1: i64 ownerUserId, 2: i64 itemId, 3: i32 count, 4: i32 page),

  // categories and labels
  list<SnapItemType> getItemSmallTypes(),
  list<SnapItemType> getItemTypesByChannelOne(),
  list<SnapItemType> getItemTypesByChannelTwo(1: i32 typeId),
  list<SnapLabel> searchLabel(1: string keyword, 2: i32 labelType, 3: i32 count),
  SnapLabelDetail getSnapLabelDetail(1: i64 userId, 2: i64 labelId),
  i32 doAttentionLabelS(1: i64 userId, 2: string signature, 3: i64 labelId),
  i32 disAttentionLabelS(1: i64 userId, 2: string signature, 3: i64 labelId),
  list<SmallSnapUser> getLabelAttentionListS(1: i64 userId, 2: i64 labelId, 3: i32 count, 4: i32 page),
  list<SnapLabelDetail> getUserAttentionLabel(1: i64 userId, 2: i64 hostUserId, 3: i32 count, 4: i32 page),
  list<SnapLabelDetail> getUserAttentionLabelByNameByPageS(1: i64 userId, 2: string nickName, 3: i32 count, 4: i32 page),

  // notices and letters
  list<SnapNotice> getNoticeByIdNewS(1: i64 userId, 2: i32 count, 3: i32 page),
  list<SnapNotice> getNoticeByTypeChannelOne(1: i64 userId, 2: i32 type, 3: i32 count, 4: i32 page),
  SnapMessageInterFace getNoticeByTypChanneleTwo(1: i64 userId, 2: i32 type, 3: i32 count, 4: i32 page),
  SnapNoticeSetting getNoticeSettingS(1: i64 userId, 2: string signature),
  i32 noticeSettingS(1: SnapNoticeSetting setting),
  SnapMessage doSendSnapMessage(1: SnapMessage message),
  SnapMessageInterFace getMessageInterFace(1: i64 userId, 2: i64 otherUserId, 3: i32 count, 4: i32 page),
  i32 updateReadStatus(1: i64 userId, 2: string signature, 3: i64 otherUserId),
  i32 clearMsg(1: i64 userId, 2: string signature, 3: i64 aimUserId, 4: bool flag),
  i32 clearStrangerMsg(1: i64 userId, 2: string signature),
  i32 setMsgTopSet(1: i64 userId, 2: string signature, 3: i64 otherUserId, 4: bool top),
  i32 setMsgStrangerSetting(1: i64 userId, 2: string signature, 3: bool forbid),
  i32 addMsgBlackUser(1: i64 userId, 2: string signature, 3: i64 blackUserId),
  i32 delMsgBlackUser(1: i64 userId, 2: string signature, 3: i64 blackUserId),
  list<SmallSnapUser> getMsgBlackUserList(1: i64 userId, 2: string signature)
}
