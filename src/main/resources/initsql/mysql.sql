-- 关系数据库模式(platform.data.location=rdb)首次启动时创建的平台表(MySQL/MariaDB语法)
-- 这些表由rdb包中的Dao按列读写: 登录日志、定时调度日志、集群命令(数据在关系数据库中时),
-- 以及组织机构、权限与菜单(OrgDbType=Rdb时). 其余平台表由LoadPlatformDataFromRdb.createMySqlTable以jsonBody方式创建.
-- initdata中的同名数据文件在这些表创建之后按列导入, 语句之间以分号分隔(注释中不可出现分号)

CREATE TABLE IF NOT EXISTS P_UserLoginHistory (
  `id` varchar(50) NOT NULL,
  `appId` varchar(50) DEFAULT NULL,
  `creator` varchar(50) DEFAULT NULL,
  `creatorName` varchar(100) DEFAULT NULL,
  `createTime` varchar(50) DEFAULT NULL,
  `editor` varchar(50) DEFAULT NULL,
  `editorName` varchar(100) DEFAULT NULL,
  `editTime` varchar(50) DEFAULT NULL,
  `userId` varchar(100) DEFAULT NULL,
  `userName` varchar(100) DEFAULT NULL,
  `result` int DEFAULT 0,
  `resultMsg` text,
  `ip` varchar(100) DEFAULT NULL,
  `loginTime` varchar(50) DEFAULT NULL,
  PRIMARY KEY (`id`),
  KEY `userId` (`userId`,`loginTime`)
);

CREATE TABLE IF NOT EXISTS P_SchedulerHistoryLog (
  `id` varchar(50) NOT NULL,
  `appId` varchar(50) DEFAULT NULL,
  `creator` varchar(50) DEFAULT NULL,
  `creatorName` varchar(100) DEFAULT NULL,
  `createTime` varchar(50) DEFAULT NULL,
  `editor` varchar(50) DEFAULT NULL,
  `editorName` varchar(100) DEFAULT NULL,
  `editTime` varchar(50) DEFAULT NULL,
  `parentId` varchar(100) DEFAULT NULL,
  `schedulerName` varchar(255) DEFAULT NULL,
  `serverId` varchar(100) DEFAULT NULL,
  `startTime` varchar(50) DEFAULT NULL,
  `totalRunTime` varchar(50) DEFAULT NULL,
  `resultMsg` text,
  PRIMARY KEY (`id`),
  KEY `parentId` (`parentId`)
);

CREATE TABLE IF NOT EXISTS P_ClusterCommandEntry (
  `id` varchar(50) NOT NULL,
  `appId` varchar(50) DEFAULT NULL,
  `creator` varchar(50) DEFAULT NULL,
  `creatorName` varchar(100) DEFAULT NULL,
  `createTime` varchar(50) DEFAULT NULL,
  `editor` varchar(50) DEFAULT NULL,
  `editorName` varchar(100) DEFAULT NULL,
  `editTime` varchar(50) DEFAULT NULL,
  `sendServerId` varchar(100) DEFAULT NULL,
  `reciveServerId` varchar(100) DEFAULT NULL,
  `actionId` varchar(100) DEFAULT NULL,
  `params` text,
  `paramsHashCode` varchar(50) DEFAULT NULL,
  `runFlag` int DEFAULT 0,
  `result` text,
  PRIMARY KEY (`id`),
  KEY `reciveServerId` (`reciveServerId`,`runFlag`)
);

CREATE TABLE IF NOT EXISTS P_OrgPersons (
  `id` varchar(50) NOT NULL,
  `appId` varchar(50) DEFAULT NULL,
  `creator` varchar(50) DEFAULT NULL,
  `creatorName` varchar(100) DEFAULT NULL,
  `createTime` varchar(50) DEFAULT NULL,
  `editor` varchar(50) DEFAULT NULL,
  `editorName` varchar(100) DEFAULT NULL,
  `editTime` varchar(50) DEFAULT NULL,
  `userId` varchar(100) DEFAULT NULL,
  `userName` varchar(100) DEFAULT NULL,
  `password` varchar(100) DEFAULT NULL,
  `departmentCode` varchar(255) DEFAULT NULL,
  `jobDesc` varchar(255) DEFAULT NULL,
  `mail` varchar(255) DEFAULT NULL,
  `mobilePhone` varchar(50) DEFAULT NULL,
  `enterpriseName` varchar(255) DEFAULT NULL,
  `state` varchar(10) DEFAULT NULL,
  `userType` int DEFAULT 0,
  `language` varchar(50) DEFAULT NULL,
  `pwdChangeTime` varchar(50) DEFAULT NULL,
  `currentRoleCode` varchar(255) DEFAULT NULL,
  `modules` text,
  `ip` varchar(100) DEFAULT NULL,
  `requestAllowIP` text,
  `aclServiceNames` text,
  `appKey` varchar(255) DEFAULT NULL,
  `secretkey` varchar(255) DEFAULT NULL,
  `tokenExpiresTime` varchar(50) DEFAULT NULL,
  `qps` int DEFAULT 0,
  `maxreq` int DEFAULT 0,
  `points` int DEFAULT 0,
  `vxUid` varchar(255) DEFAULT NULL,
  `sort` varchar(50) DEFAULT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `userId` (`userId`)
);

CREATE TABLE IF NOT EXISTS P_OrgDepartments (
  `id` varchar(50) NOT NULL,
  `appId` varchar(50) DEFAULT NULL,
  `creator` varchar(50) DEFAULT NULL,
  `creatorName` varchar(100) DEFAULT NULL,
  `createTime` varchar(50) DEFAULT NULL,
  `editor` varchar(50) DEFAULT NULL,
  `editorName` varchar(100) DEFAULT NULL,
  `editTime` varchar(50) DEFAULT NULL,
  `parentDepartmentCode` varchar(255) DEFAULT NULL,
  `departmentCode` varchar(255) DEFAULT NULL,
  `departmentName` varchar(255) DEFAULT NULL,
  `departmentLevel` varchar(50) DEFAULT NULL,
  `departmentCodePath` text,
  `departmentNamePath` text,
  `sort` varchar(50) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS P_OrgPersonMapDept (
  `id` varchar(50) NOT NULL,
  `appId` varchar(50) DEFAULT NULL,
  `creator` varchar(50) DEFAULT NULL,
  `creatorName` varchar(100) DEFAULT NULL,
  `createTime` varchar(50) DEFAULT NULL,
  `editor` varchar(50) DEFAULT NULL,
  `editorName` varchar(100) DEFAULT NULL,
  `editTime` varchar(50) DEFAULT NULL,
  `userId` varchar(100) DEFAULT NULL,
  `userName` varchar(100) DEFAULT NULL,
  `departmentCode` varchar(255) DEFAULT NULL,
  `mapType` varchar(50) DEFAULT NULL,
  `partTimeFlag` varchar(10) DEFAULT NULL,
  `jobDesc` varchar(255) DEFAULT NULL,
  `sort` varchar(50) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS P_OrgRoles (
  `id` varchar(50) NOT NULL,
  `appId` varchar(50) DEFAULT NULL,
  `creator` varchar(50) DEFAULT NULL,
  `creatorName` varchar(100) DEFAULT NULL,
  `createTime` varchar(50) DEFAULT NULL,
  `editor` varchar(50) DEFAULT NULL,
  `editorName` varchar(100) DEFAULT NULL,
  `editTime` varchar(50) DEFAULT NULL,
  `roleCode` varchar(100) DEFAULT NULL,
  `roleName` varchar(255) DEFAULT NULL,
  `roleLevel` varchar(50) DEFAULT NULL,
  `departmentCode` varchar(255) DEFAULT NULL,
  `qps` int DEFAULT 0,
  `maxreq` int DEFAULT 0,
  `sort` varchar(50) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS P_OrgRolesMembers (
  `id` varchar(50) NOT NULL,
  `appId` varchar(50) DEFAULT NULL,
  `creator` varchar(50) DEFAULT NULL,
  `creatorName` varchar(100) DEFAULT NULL,
  `createTime` varchar(50) DEFAULT NULL,
  `editor` varchar(50) DEFAULT NULL,
  `editorName` varchar(100) DEFAULT NULL,
  `editTime` varchar(50) DEFAULT NULL,
  `roleCode` varchar(100) DEFAULT NULL,
  `memberCode` varchar(255) DEFAULT NULL,
  `memberName` varchar(255) DEFAULT NULL,
  `memberType` varchar(50) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS P_OrgCompanys (
  `id` varchar(50) NOT NULL,
  `appId` varchar(50) DEFAULT NULL,
  `creator` varchar(50) DEFAULT NULL,
  `creatorName` varchar(100) DEFAULT NULL,
  `createTime` varchar(50) DEFAULT NULL,
  `editor` varchar(50) DEFAULT NULL,
  `editorName` varchar(100) DEFAULT NULL,
  `editTime` varchar(50) DEFAULT NULL,
  `companyCode` varchar(100) DEFAULT NULL,
  `companyName` varchar(255) DEFAULT NULL,
  `sort` varchar(50) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS P_PermissionConfig (
  `id` varchar(50) NOT NULL,
  `appId` varchar(50) DEFAULT NULL,
  `creator` varchar(50) DEFAULT NULL,
  `creatorName` varchar(100) DEFAULT NULL,
  `createTime` varchar(50) DEFAULT NULL,
  `editor` varchar(50) DEFAULT NULL,
  `editorName` varchar(100) DEFAULT NULL,
  `editTime` varchar(50) DEFAULT NULL,
  `permissionId` varchar(100) DEFAULT NULL,
  `permissionName` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS P_PermissionMapResource (
  `id` varchar(50) NOT NULL,
  `appId` varchar(50) DEFAULT NULL,
  `creator` varchar(50) DEFAULT NULL,
  `creatorName` varchar(100) DEFAULT NULL,
  `createTime` varchar(50) DEFAULT NULL,
  `editor` varchar(50) DEFAULT NULL,
  `editorName` varchar(100) DEFAULT NULL,
  `editTime` varchar(50) DEFAULT NULL,
  `permissionId` varchar(100) DEFAULT NULL,
  `permissionName` varchar(255) DEFAULT NULL,
  `resourceId` varchar(255) DEFAULT NULL,
  `resourceName` varchar(255) DEFAULT NULL,
  `resourceType` varchar(50) DEFAULT NULL,
  `resourceDesc` text,
  `serviceMethod` varchar(50) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS P_PermissionsMapOrg (
  `id` varchar(50) NOT NULL,
  `appId` varchar(50) DEFAULT NULL,
  `creator` varchar(50) DEFAULT NULL,
  `creatorName` varchar(100) DEFAULT NULL,
  `createTime` varchar(50) DEFAULT NULL,
  `editor` varchar(50) DEFAULT NULL,
  `editorName` varchar(100) DEFAULT NULL,
  `editTime` varchar(50) DEFAULT NULL,
  `orgResCode` varchar(255) DEFAULT NULL,
  `permissionId` varchar(100) DEFAULT NULL,
  `permissionName` varchar(255) DEFAULT NULL,
  `orgResName` varchar(255) DEFAULT NULL,
  `orgResType` varchar(50) DEFAULT NULL,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS P_AppMenuCategory (
  `id` varchar(50) NOT NULL,
  `appId` varchar(50) DEFAULT NULL,
  `creator` varchar(50) DEFAULT NULL,
  `creatorName` varchar(100) DEFAULT NULL,
  `createTime` varchar(50) DEFAULT NULL,
  `editor` varchar(50) DEFAULT NULL,
  `editorName` varchar(100) DEFAULT NULL,
  `editTime` varchar(50) DEFAULT NULL,
  `categoryId` varchar(100) DEFAULT NULL,
  `configName` varchar(255) DEFAULT NULL,
  `sortNumber` int DEFAULT 0,
  PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS P_AppMenuItemConfig (
  `id` varchar(50) NOT NULL,
  `appId` varchar(50) DEFAULT NULL,
  `creator` varchar(50) DEFAULT NULL,
  `creatorName` varchar(100) DEFAULT NULL,
  `createTime` varchar(50) DEFAULT NULL,
  `editor` varchar(50) DEFAULT NULL,
  `editorName` varchar(100) DEFAULT NULL,
  `editTime` varchar(50) DEFAULT NULL,
  `categoryId` varchar(100) DEFAULT NULL,
  `nodeId` varchar(100) DEFAULT NULL,
  `parentNodeId` varchar(100) DEFAULT NULL,
  `menuName` varchar(255) DEFAULT NULL,
  `url` text,
  `permission` text,
  `excPermission` text,
  `eventCode` text,
  `remark` text,
  `sortNum` int DEFAULT 0,
  `props` text,
  PRIMARY KEY (`id`),
  KEY `categoryId` (`categoryId`,`parentNodeId`)
);
