package contract

/**
 * The model the play screen hands the player on attach.
 */
interface PlayerModel
